package io.github.cynetor.freewindow;

public final class BuildConfig {
    public static final String APPLICATION_ID = "io.github.cynetor.freewindow";

    private BuildConfig() {
    }
}
