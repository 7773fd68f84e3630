package app.garrilor.lan;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "app.garrilor.lan.tv";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "tv";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.1.2";
  public static final boolean TV_MODE = true;
}
