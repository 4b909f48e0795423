package net.talrorex.pushover;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
