package net.selleren.epg;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.selleren.epg.de";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "de";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "26-de";
  // Fields from product flavor: de
  public static final String lang = "de";
}
