package com.ea.core_isis;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
