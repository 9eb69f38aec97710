package com.ea.NimbleTracking;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
