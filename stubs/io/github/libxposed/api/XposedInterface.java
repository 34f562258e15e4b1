/*
 * Stand-in for the libxposed API (served by no registry): only what the module calls. The
 * framework side behind it is host.Framework.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public interface XposedInterface {

    /** What happens when a hooker throws: PROTECTIVE logs it and lets the call go on. */
    enum ExceptionMode { DEFAULT, PROTECTIVE, PASSTHROUGH }

    /** One call of a hooked method or constructor, as a hooker sees it. */
    interface Chain {
        Executable getExecutable();

        Object getThisObject();

        Object[] getArgs();

        /** Runs the rest of the chain and, at its end, the original with these arguments. */
        Object proceed(Object[] args) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        void intercept(Hooker hooker);
    }

    void log(int priority, String tag, String msg);

    HookBuilder hook(Executable target);

    String getFrameworkName();

    String getFrameworkVersion();

    int getApiVersion();
}
