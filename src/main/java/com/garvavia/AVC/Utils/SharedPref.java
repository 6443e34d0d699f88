/*
 * Keeps string values in the app's private preferences file named "AVC". getKey returns "" for a
 * key that was never written, and putKey saves through apply(), which writes to disk in the
 * background.
 */
package com.garvavia.AVC.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("AVC", Context.MODE_PRIVATE);
    }

    public static String getKey(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putKey(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
