package com.ea.fuel.crashlytics;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
