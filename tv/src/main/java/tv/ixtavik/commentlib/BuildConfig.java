package tv.ixtavik.commentlib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "tv.ixtavik.commentlib";
  public static final String BUILD_TYPE = "release";
  public static final String HOST = System.getProperty("commentlib.host", "https://live.example/");
  public static final String HOST_V2 = System.getProperty("commentlib.host_v2", "https://liveapi.live.example/");
  public static final String VERSION_NAME = "1.1.166962595";
}
