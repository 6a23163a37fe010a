package net.pellerel.classic_library;

public final class BuildConfig {
    public static final String APPLICATION_ID = "net.pellerel.classic_library";
}
