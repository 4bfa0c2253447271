/*
 * Holds fixed settings in one shared instance: the API base URL, read once from the epg.api system
 * property with a built-in fallback, and the time zone and locale the adapters use for times.
 * getCorrectChannelName returns its argument unchanged.
 */
package net.selleren.epg;

import java.util.Locale;

public class MyProperties {
    public final static String BASE_URL = System.getProperty("epg.api", "https://epg1.tvguide.example/api/v24/");
    public final String EMPTY_RESULT = "epg.selleren.empty";
    public final String heureSoiree = "20:25:01";
    public final String heureFinDeSoiree = "22:35:01";
    public final int AD_DELTA = 24;
    public final int AD_SHORT_DELTA = 6;
    public final String timeZone = "Europe/Berlin";
    public final Locale locale = Locale.GERMANY;

    private static MyProperties mInstance = null;

    private MyProperties() {

    }

    public String getCorrectChannelName(String chname) {
        return chname;
    }

    public static synchronized MyProperties getInstance() {
        if (mInstance == null) {
            mInstance = new MyProperties();
        }

        return mInstance;
    }
}
