package evnevel.com;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "evnevel.com";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 135;
  public static final String VERSION_NAME = "B.1.1a";
  public static final String EFI_LOCATION_PROVIDER_GEOCODING = "Google";
  public static final String EFI_LOCATION_PROVIDER_ALL = "Google";
}
