// Stand-in for the cross-promotion ad list's settings: the ad lists and links it holds, the app's
// shared preferences and the active network, read for real.
package config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import admodel.AdItem;

public class AppSettings {
    public static ArrayList<AdItem> adsData = new ArrayList<>();
    public static ArrayList<AdItem> exitAdsData = new ArrayList<>();
    public static String acLink;
    public static String privacyLink;
    private static AppSettings instance;

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }
}
