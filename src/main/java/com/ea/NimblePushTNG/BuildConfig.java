package com.ea.NimblePushTNG;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
