/*
 * Holds process-wide trade settings as static fields, loads them from shared preferences, and
 * offers helpers to open the store page, exit the process after a delay and produce encoded
 * account values. setNumKeyset and setGlobalsFromPref work as a pair: the first sets the numeric
 * keypad defaults, then, when enabling with a context, calls the second so the stored preference
 * overrides them. setGlobalsFromPref reads the default preference store, while getStringFromPref
 * reads the separate PREF_NAME file. getEncID and getEncNickname fall back to that file when the
 * in-memory value is empty. Every field is static, so all callers share one copy.
 */
package semaphore.stocktrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.util.Util;

public class Globals {
	/**
	 * Starts as the core package id; setPackageID replaces it, and gotoMyStorePage treats the core
	 * id the same as an empty one.
	 */
	public static String packID = "semaphore.stocktrade.tradecore";

    /**
     * Name of the preference file read by getStringFromPref, which is separate from the default
     * store used by setGlobalsFromPref.
     */
    public static final String PREF_NAME = "myCustomSharedPrefs";
    public static final String tagUsePresetPrice = "usePresetPrice";
    public static final String tagIsSavedPrice = "isSavedPrice";
    public static final String tagSavedPrice = "savedPrice";
    public static final String tagUseNumKeyset = "useNumKeyset";
    public static final String tagSellTabToFirst = "sellTabToFirst";
    /**
     * This key and tagSavedAccountId are looked up in the PREF_NAME file, not in the default
     * preference store.
     */
    public static String tagSavedNickname = "semaphore.stockclient.saved.nickname";
    public static String tagSavedAccountId = "semaphore.stockclient.saved.accountid";
    public static final String privacyPolicyUrl = "https://stockinfo.example/mobilestock/contents/m_privaterule3.htm";
    /**
     * Together with JangMagamMin this gives the time 15:30.
     */
    public static final int JangMagamHour = 15;
    public static final int JangMagamMin = 30;

    /**
     * In-memory values; when empty, getEncNickname and getEncID read the saved copies from
     * preferences instead.
     */
    public static String nickname = "";
    public static String accountID = "";

    public static boolean defaultUsePresetPrice = true;
    /**
     * Each "default" field is the fallback passed to SharedPreferences.getBoolean in
     * setGlobalsFromPref, so changing it changes what a fresh install sees.
     */
    public static boolean usePresetPrice = defaultUsePresetPrice;

    public static boolean defaultIsSavedPrice = true;
    public static boolean isSavedPrice = defaultIsSavedPrice;
    /**
     * Filled only by setGlobalsFromPref when the saved-price flag is true, otherwise it keeps its
     * previous value.
     */
    public static String savedPrice = "";

    public static boolean defaultUseNumKeyset = false;
    public static boolean useNumKeyset = defaultUseNumKeyset;

    public static boolean defaultSellTabToFirst = false;
    public static boolean sellTabToFirst = defaultSellTabToFirst;

    public static boolean disableOrderSet = false;
    /**
     * Whether the numeric keypad feature is available at all, as distinct from useNumKeyset, which
     * is the user's current choice.
     */
    public static boolean enableNumKeyset = false;
    public static void disableOrderSet() {disableOrderSet = true;}
    public static void enableOrderSet() {disableOrderSet = false;}
    /**
     * Turns the feature off and forces both the default and the current choice to false, without
     * reading preferences.
     */
    public static void disableNumkeyset() {setNumKeyset(false, false, null);}
    public static void enableNumkeyset(Context context) {setNumKeyset(true, false, context);}
    /**
     * Both defaultUseNumKeyset and useNumKeyset receive the second argument, so the current choice
     * starts at the new default until preferences are read.
     */
    public static void setNumKeyset(boolean enableNumKeyset, boolean defaultUseNumKeyset, Context context) {
        Globals.enableNumKeyset = enableNumKeyset;
        Globals.defaultUseNumKeyset = defaultUseNumKeyset;
        Globals.useNumKeyset = defaultUseNumKeyset;

        // Type 1 reloads only useNumKeyset, letting a stored user choice win over the default just
        // set; a disabled feature or a null context skips the read.
        if (enableNumKeyset && context != null)
            Globals.setGlobalsFromPref(context, 1);
    }
    /**
     * Although it is an instance constructor, it resets the shared static state: keypad disabled
     * and order set enabled.
     */
    public Globals() {
        disableNumkeyset();
        enableOrderSet();
    }
    /**
     * Null or empty ids are ignored, so packID keeps its previous value.
     */
    static public void setPackageID(String packageID) {if (packageID != null && packageID.length() > 0) Globals.packID = packageID;}

    public static final String corePackID = "semaphore.stocktrade.tradecore";
    /**
     * type selects what is loaded: 0 loads everything, 1 the keypad choice, 2 the preset-price
     * flag, 3 the saved price, 4 the sell-tab order; any other value loads nothing and only logs.
     */
    public static void setGlobalsFromPref(Context context, int type) {
        if (context == null)
            return;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (type == 0 || type == 1)
            useNumKeyset = sp.getBoolean(Globals.tagUseNumKeyset, Globals.defaultUseNumKeyset);

        if (type == 0 || type == 2)
            usePresetPrice = sp.getBoolean(Globals.tagUsePresetPrice, Globals.defaultUsePresetPrice);

        if (type == 0 || type == 3) {
            boolean isSaved = sp.getBoolean(Globals.tagIsSavedPrice, defaultIsSavedPrice);
            // Assigns the stored flag to isSavedPrice and then tests it, so savedPrice is reloaded
            // only when saving is on.
            if (isSavedPrice = isSaved)
                savedPrice = sp.getString(Globals.tagSavedPrice, "");
        }

        // Besides storing the flag, this pushes it into TradeMain so the tab order follows the
        // preference.
        if (type == 0 || type == 4) {
            sellTabToFirst = sp.getBoolean(Globals.tagSellTabToFirst, Globals.defaultSellTabToFirst);
            TradeMain.setUserTabIndex(sellTabToFirst);
        }

        Log.d("lcwPre", "Globals.setGlobalsFromPref() call type=" + type
                        + " : enableNumKeyset=" + enableNumKeyset
                        + ", useNumKeyset=" + useNumKeyset
                        + ", usePresetPrice=" + usePresetPrice
                        + ", sellTabToFirst=" + sellTabToFirst);
    }

    public static void gotoMyStorePage(Activity activity) {
        // An empty packID or the core id falls back to the fixed client package, so the core build
        // opens the client's store page.
        String p = (Util.isEmpty(Globals.packID) || Globals.packID.equals(Globals.corePackID)) ? "semaphore.stockclient" : Globals.packID;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("market://details?id=" + p);
        intent.setData(uri);
        // With no app able to handle the market URI, startActivity throws
        // ActivityNotFoundException, which is not caught here.
        activity.startActivity(intent);
    }

    /**
     * The delay actually used is half of msecs: passing 1000 exits after 500 ms.
     */
    public static void doPrgExit(final Activity activity, int msecs) {
        final TimerTask timerTask = new TimerTask() {
            public void run() {
                System.runFinalization();
                System.exit(0);
            }
        };
        Timer timer = new Timer();
        timer.schedule(timerTask, msecs/2);
    }

    /**
     * Returns "" for a null context, an empty key or any exception, so callers never receive null
     * from this path.
     */
    public static String getStringFromPref(Context context, String key, String defaultValue) {
        if (context == null || Util.isEmpty(key))
            return "";

        // Normalizes an empty default to "", so a missing key yields "".
        if (Util.isEmpty(defaultValue))
            defaultValue = "";

        try {
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences sp = context.getSharedPreferences (PREF_NAME, 0);
            return sp.getString(key, defaultValue);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Prefers the in-memory accountID and falls back to the saved one, then passes the result
     * through Util.getEncByTongSeed.
     */
    public static String getEncID(Context context) {
        String id = Util.isEmpty(Globals.accountID) ? Globals.getStringFromPref(context, Globals.tagSavedAccountId, "") : Globals.accountID;
        id = Util.getEncByTongSeed(id, true);
        return id;
    }

    public static String getEncNickname(Context context) {
        String name = Util.isEmpty(Globals.nickname) ? Globals.getStringFromPref(context, Globals.tagSavedNickname, "") : Globals.nickname;
        name = Util.getEncByTongSeed(name, true);
        return name;
    }
}
