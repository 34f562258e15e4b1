/*
 * Stand-in for the libxposed API (served by no registry): the module's base class. Every call goes
 * to the framework side, host.Framework.
 */
package io.github.libxposed.api;

import host.Framework;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    @Override
    public void log(int priority, String tag, String msg) {
        Framework.log(tag, msg);
    }

    @Override
    public HookBuilder hook(Executable target) {
        return Framework.hook(target);
    }

    @Override
    public String getFrameworkName() {
        return Framework.NAME;
    }

    @Override
    public String getFrameworkVersion() {
        return Framework.VERSION;
    }

    @Override
    public int getApiVersion() {
        return Framework.API_VERSION;
    }
}
