package com.ea.fuel_metrics_java;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
