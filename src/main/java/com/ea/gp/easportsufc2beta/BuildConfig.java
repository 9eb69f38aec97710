package com.ea.gp.easportsufc2beta;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
