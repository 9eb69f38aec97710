package com.ea.fuel_useracquisition_java;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
