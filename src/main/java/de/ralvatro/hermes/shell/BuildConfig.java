package de.ralvatro.hermes.shell;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvatro.delivery.pizza30202142";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "original";
  public static final int VERSION_CODE = 30010000;
  public static final String VERSION_NAME = "3.1.0";
}
