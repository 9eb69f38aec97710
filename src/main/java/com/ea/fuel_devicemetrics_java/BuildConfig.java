package com.ea.fuel_devicemetrics_java;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
