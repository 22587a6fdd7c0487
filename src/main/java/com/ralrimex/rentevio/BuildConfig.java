package com.ralrimex.rentevio;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
}
