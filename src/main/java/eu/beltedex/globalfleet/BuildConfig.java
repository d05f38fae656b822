package eu.beltedex.globalfleet;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "eu.beltedex.globalfleet.harineras.com";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 123;
  public static final String VERSION_NAME = "1.2.3";
}
