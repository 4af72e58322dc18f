package net.velnetec.blackeye;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.velnetec.blackeye";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 105931;
  public static final String VERSION_NAME = "3.2.2";
  public static final boolean KIDS_APP = false;
  public static final boolean PRODUCTION_UPDATE = true;
}
