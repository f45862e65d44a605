package tv.teldelio.home;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mirino.gamepophome";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bluestacksHome";
  public static final int VERSION_CODE = 266;
  public static final String VERSION_NAME = "266.0";
}
