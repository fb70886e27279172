package tapp.pasajero;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "tapp.pasajero.taxonedos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "taxone";
  public static final int VERSION_CODE = 45;
  public static final String VERSION_NAME = "1.0.45";
}
