/*
 * Holds the package name, class loader, process name and first-application flag that a
 * load-package callback receives, as final fields set once by the constructor; the outer class
 * only groups LoadPackageParam and cannot be instantiated.
 */
package io.github.cynetor.freewindow;

/**
 * Classic load-package callback types, kept so {@link MainHook} runs through its usual entry point.
 */
public final class XC_LoadPackage {

    private XC_LoadPackage() {
    }

    public static final class LoadPackageParam {
        public final String packageName;
        public final ClassLoader classLoader;
        public final String processName;
        public final boolean isFirstApplication;

        public LoadPackageParam(String packageName, ClassLoader classLoader, String processName,
                                boolean isFirstApplication) {
            this.packageName = packageName;
            this.classLoader = classLoader;
            this.processName = processName;
            this.isFirstApplication = isFirstApplication;
        }
    }
}
