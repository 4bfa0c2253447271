/*
 * Keeps the app's settings in the private "ProgrammeTVPreference" store: a list of channel names,
 * plus two strings under the FAI keys that fall back to fixed values when unset. The list is
 * stored as a count under Status_size and one key per entry, Status_0 up to Status_(count-1).
 * saveSharedPreference writes that layout, and loadSharedPreference and getStringSharedPreference
 * read it back. loadSharedPreference also passes the list through updateOnce, which swaps in a
 * built-in default list while the stored LAST_VERSION is below VERSION_CODE. One instance is
 * shared through getInstance.
 */
package net.selleren.epg;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

public class MyPreference {

    /**
     * Created by the first getInstance call; later calls reuse it and ignore the Context they pass
     * in.
     */
    private static MyPreference myPreference;
    private final SharedPreferences sharedPreferences;

    /**
     * Prefix for the per-entry keys with the index appended, so entry 2 is stored under Status_2.
     */
    private static final String ARRAY_CHANNEL = "Status_";
    private static final String SIZE_CHANNEL = "Status_size";
    private static final String FAI = "current_FAI";
    private static final String FAI_NAME = "current_FAI_name";
    private static final String LAST_VERSION = "LAST_VERSION";
    /**
     * Written under LAST_VERSION once the default list has been saved, so the reset in updateOnce
     * keeps running until this value is stored.
     */
    private static final int VERSION_CODE = 26;

    private MyPreference(Context context) {
        // read all the shared preferences
        sharedPreferences = context.getSharedPreferences("ProgrammeTVPreference", Context.MODE_PRIVATE);
    }

    public static MyPreference getInstance(Context context) {
        if (myPreference == null) {
            myPreference = new MyPreference(context);
        }
        return myPreference;
    }

    /**
     * Returns array unchanged when the saved version is already VERSION_CODE or higher; otherwise
     * it saves the default list and returns that instead. On a fresh store LAST_VERSION reads 0,
     * so the first load after install always takes the reset path.
     */
    public ArrayList<String> updateOnce(ArrayList<String> array){
        int last_version_code = sharedPreferences.getInt(LAST_VERSION, 0);
        if(last_version_code < VERSION_CODE){
            //clear old preference list
            ArrayList<String> Status = new ArrayList<>(Arrays.asList(
                "Das Erste","ZDF","RTL","SAT.1","ProSieben","VOX","kabel eins","RTLZWEI","Super RTL","KiKA","Nick/MTV+","3sat","WELT","n-tv","PHOENIX","Tele 5","zdf_neo","BR Süd","hr","MDR Sachsen","NDR","Radio Bremen TV","rbb Berlin","SR","SWR BW","SWR RP","WDR","Eurosport 1","SPORT1","Sky Sport News","ARTE","ONE","ANIXE+","Comedy Central","Disney Channel","DMAX","eoTV","HGTV","ProSieben MAXX","NITRO","RTLplus","SAT.1 GOLD","Servus TV","sixx","TLC","VOXup","Zee.One","ARD-alpha","Bibel TV","DW","EuroN D","K TV","kabel eins Doku","13TH STREET","SONY AXN","FOX","kabel eins Classics","Kinowelt TV","ProSieben FUN","RTL Crime","Syfy","TNT Comedy","TNT Film","TNT Serie","Universal TV","Baby TV","Boomerang","Cartoon Network","Disney Junior","Nick Jr.","BonGusto","E! Entertainment","Fashion TV","Heimatkanal","RTL Passion","Romance TV","RTL Living","SAT.1 emotions","Sony Channel","wetter.com TV","Animal Planet","Crime+Investigation","Discovery","GEO","HISTORY","National Geographic","National Geographic WILD","Planet","Spiegel TV Wissen","auto motor und sport","Eurosport 2","Extreme Sports","MOTORVISION.TV","SPORT1+","eSPORTS1","SPORTDIGITAL FUSSBALL","TOGGO plus","EURO STAR","Show Max","TV8 Int"
                ));
            // Overwrites the stored list and returns the new defaults in place of the list
            // loaded before the reset.
            saveSharedPreference(Status);
            array = Status;
            //update value
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Only after this write do later loads return the saved list rather than the defaults.
            editor.putInt(LAST_VERSION, VERSION_CODE);
            editor.apply();
        }

        return array;
    }

    public String getCurrentFAI() {
        return loadFAI();
    }

    /**
     * Returns "tnt" until saveFAI stores a value; getCurrentFAI gives the same result.
     */
    public String loadFAI() {
        // Default : TNT
        return sharedPreferences.getString(FAI, "tnt");
    }

    public void saveFAI(String i) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(FAI, i);
        editor.apply();
    }

    public String getCurrentFAIName() {
        return loadFAIName();
    }

    public String loadFAIName() {
        // Default : TNT
        return sharedPreferences.getString(FAI_NAME, "TNT");
    }

    public void saveFAIName(String i) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(FAI_NAME, i);
        editor.apply();
    }

    /**
     * Removes duplicates in place and keeps each name at its first position, so the caller's list
     * changes too: ["ZDF","RTL","ZDF"] becomes ["ZDF","RTL"] and a count of 2 is stored. Keys past
     * the new count stay in storage, but readers stop at the stored count.
     */
    public void saveSharedPreference(ArrayList<String> array) {
        //remove duplicate element
        LinkedHashSet<String> set = new LinkedHashSet<>(array);
        array.clear();
        array.addAll(set);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SIZE_CHANNEL, array.size());

        for (int i = 0; i < array.size(); ++i) {
            // remove the array element first
            editor.remove(ARRAY_CHANNEL + i);
            editor.putString(ARRAY_CHANNEL + i, array.get(i));
        }

        editor.apply();
    }

    /**
     * Reads exactly the stored count of entries, and a missing entry key reads as an empty string.
     * With no count stored, updateOnce receives an empty list.
     */
    public ArrayList<String> loadSharedPreference() {
        ArrayList<String> tmp = new ArrayList<>();
        int size = sharedPreferences.getInt(SIZE_CHANNEL, 0);

        for (int i = 0; i < size; ++i) {
            tmp.add(sharedPreferences.getString(ARRAY_CHANNEL + i, ""));
        }

        return updateOnce(tmp);
    }
    /**
     * Writes the default list only when the stored count is 0, meaning nothing was saved or an
     * empty list was. It does not write LAST_VERSION, so a later loadSharedPreference with an
     * older stored version still runs the reset in updateOnce.
     */
    public void initSharedPreference() {
        int nbCh_mike = sharedPreferences.getInt(SIZE_CHANNEL, 0);
        if (nbCh_mike == 0) {
            ArrayList<String> Status = new ArrayList<>(Arrays.asList(
                "Das Erste","ZDF","RTL","SAT.1","ProSieben","VOX","kabel eins","RTLZWEI","Super RTL","KiKA","Nick/MTV+","3sat","WELT","n-tv","PHOENIX","Tele 5","zdf_neo","BR Süd","hr","MDR Sachsen","NDR","Radio Bremen TV","rbb Berlin","SR","SWR BW","SWR RP","WDR","Eurosport 1","SPORT1","Sky Sport News","ARTE","ONE","ANIXE+","Comedy Central","Disney Channel","DMAX","eoTV","HGTV","ProSieben MAXX","NITRO","RTLplus","SAT.1 GOLD","Servus TV","sixx","TLC","VOXup","Zee.One","ARD-alpha","Bibel TV","DW","EuroN D","K TV","kabel eins Doku","13TH STREET","SONY AXN","FOX","kabel eins Classics","Kinowelt TV","ProSieben FUN","RTL Crime","Syfy","TNT Comedy","TNT Film","TNT Serie","Universal TV","Baby TV","Boomerang","Cartoon Network","Disney Junior","Nick Jr.","BonGusto","E! Entertainment","Fashion TV","Heimatkanal","RTL Passion","Romance TV","RTL Living","SAT.1 emotions","Sony Channel","wetter.com TV","Animal Planet","Crime+Investigation","Discovery","GEO","HISTORY","National Geographic","National Geographic WILD","Planet","Spiegel TV Wissen","auto motor und sport","Eurosport 2","Extreme Sports","MOTORVISION.TV","SPORT1+","eSPORTS1","SPORTDIGITAL FUSSBALL","TOGGO plus","EURO STAR","Show Max","TV8 Int"
            ));
            saveSharedPreference(Status);
        }
    } //initarraypreference

    /**
     * Joins the stored entries with "||", so ["ZDF","RTL"] gives "ZDF||RTL" and no stored count
     * gives an empty string. Unlike loadSharedPreference, it skips updateOnce and reads a missing
     * entry key as null.
     */
    public String getStringSharedPreference() {
        ArrayList<String> array = new ArrayList<>();
        int size = sharedPreferences.getInt(SIZE_CHANNEL, 0);

        for (int i = 0; i < size; ++i) {
            array.add(sharedPreferences.getString(ARRAY_CHANNEL + i, null));
        }

        String separator = "||";

	    return TextUtils.join(separator, array);
    }
}
