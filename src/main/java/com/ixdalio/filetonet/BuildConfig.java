package com.ixdalio.filetonet;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
