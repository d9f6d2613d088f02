package tv.ixtavik.commentlib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "tv.ixtavik.commentlib";
  public static final String BUILD_TYPE = "release";
  public static final String HOST = "https://live.example/";
  public static final String HOST_V2 = "https://liveapi.live.example/";
  public static final String VERSION_NAME = "1.1.166962595";
}
