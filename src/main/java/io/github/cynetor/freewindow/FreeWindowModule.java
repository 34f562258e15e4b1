/*
 * Attaches XposedBridge to this module in each process it loads into and logs that process and the
 * framework details. In system_server it runs MainHook once, giving it a load-package parameter
 * for "android" built with the system server class loader. The installed flag makes later
 * onSystemServerStarting calls return early. Errors during installation are logged and not
 * rethrown.
 */
package io.github.cynetor.freewindow;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

/**
 * libxposed module entry. {@link #onModuleLoaded} logs the process it was
 * loaded into; {@link #onSystemServerStarting} installs {@link MainHook}
 * into system_server once.
 */
public class FreeWindowModule extends XposedModule {

    private volatile boolean installed = false;

    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        XposedBridge.attach(this, FreeWindowModule.class.getClassLoader());
        XposedBridge.log("module loaded: process=" + param.getProcessName()
                + " systemServer=" + param.isSystemServer()
                + " framework=" + getFrameworkName() + " " + getFrameworkVersion()
                + " api=" + getApiVersion());
    }

    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        if (installed) return;
        // The flag is set before installing, so a failed install is not retried.
        installed = true;
        XposedBridge.attach(this, param.getClassLoader());
        try {
            MainHook main = new MainHook();
            main.handleLoadPackage(new XC_LoadPackage.LoadPackageParam(
                    "android", param.getClassLoader(), "android", true));
            XposedBridge.log("MainHook installed on system_server");
        } catch (Throwable t) {
            XposedBridge.log("MainHook install failed: " + t);
        }
    }
}
