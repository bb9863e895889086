/*
 * Reads and writes string settings in the default SharedPreferences through one static Context, so
 * setContext must run before any other method, since each call resolves the preferences from that
 * context.
 */
package app.config;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefsStore {
    private static Context context;

    public static String getPreference(String key) {
        // A missing key yields null, which buildUrl relies on to fall back to its default host.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static void setContext(Context context) {
        PrefsStore.context = context;
    }

    public static void removePreference(String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }

    public static void putPreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
