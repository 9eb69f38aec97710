package com.ea.NimbleMTX;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
