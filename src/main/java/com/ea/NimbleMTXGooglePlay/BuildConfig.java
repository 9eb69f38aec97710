package com.ea.NimbleMTXGooglePlay;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
