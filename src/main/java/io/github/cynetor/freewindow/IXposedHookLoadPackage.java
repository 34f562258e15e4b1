package io.github.cynetor.freewindow;

/**
 * Stand-in for the classic Xposed interface so {@link MainHook} keeps its
 * {@code handleLoadPackage(LoadPackageParam)} signature.
 */
public interface IXposedHookLoadPackage {
    /**
     * Implementations may throw anything; the shown caller catches Throwable and only logs it.
     */
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
