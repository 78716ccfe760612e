package su.lorbetro.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "su.lorbetro.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10000;
  public static final String VERSION_NAME = "1.0.0";
  public static final String UPDATE_MANIFEST_URL = "https://dl.appvendor.example/android/update.json";
}
