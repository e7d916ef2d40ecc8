package com.qualarex.connect;

/**
 * Automatic generated BuildConfig class.
 */
public final class BuildConfig {
  /** Whether the library is in debug mode (or release mode if false). */
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  /** The application id. */
  public static final String APPLICATION_ID = "com.qualarex.connect";

  /** The build type. */
  public static final String BUILD_TYPE = "debug";


  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.9.38";

}
