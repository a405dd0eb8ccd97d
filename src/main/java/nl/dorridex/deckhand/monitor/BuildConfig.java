package nl.dorridex.deckhand.monitor;

/**
 * Automatic build config for the currently selected product flavor.
 */
public final class BuildConfig {
  /**
   * Whether this build type is debuggable.
   */
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "nl.dorridex.deckhand.earth";

  public static final String BUILD_TYPE = "debug";

  public static final String FLAVOR = "earth";

  public static final int VERSION_CODE = 17;

  public static final String VERSION_NAME = "2.6";

  public static final boolean ON_BAR = true;

  public static final String PAGE = "earth";

  public static final String TITLE = "Earth";
}
