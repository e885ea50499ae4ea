package ai.flux.up;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "ai.flux.store.preview";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = false;
  public static final boolean PLAY_STORE = false;
  public static final String FLAVOR = "launcher";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3.0-preview";
}
