/*
 * Static helpers that store and read single string values in a named SharedPreferences file,
 * passing func through as the file mode.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SharedPrefs {

    public static void putPref(Context c, int func, String tag, String key, String value) {
        SharedPreferences.Editor prefs = c.getSharedPreferences(tag, func).edit();

        prefs.putString(key, value);
        // commit writes synchronously before returning.
        prefs.commit();
    }


    public static String getPref(Context c, int func, String tag, String key) {
        // A missing key or any failure yields an empty string, so callers cannot tell an absent
        // value from an empty one.
        String value = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences(tag, func);

            value = prefs.getString(key, "");

        } catch (Exception e) {
            // Fall back to the empty default.
        }
        return value;
    }
}
