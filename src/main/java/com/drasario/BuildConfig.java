package com.drasario;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.drasario.waposa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "waposa";
  public static final int VERSION_CODE = 1000300;
  public static final String VERSION_NAME = "100.3.0.0";
}
