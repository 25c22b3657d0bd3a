package info.jaltedex.damien.android.aNag;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "info.jaltedex.damien.android.aNag";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 214;
  public static final String VERSION_NAME = "6.4.1";
}
