package com.ea.NimbleGoogle;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
