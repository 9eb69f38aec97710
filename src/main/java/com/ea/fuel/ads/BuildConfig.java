package com.ea.fuel.ads;

/**
 * The Build Configuration setup
 */
public final class BuildConfig {
    /**
     * if DEBUG or not
     * */
    public static final boolean DEBUG = true;

}
