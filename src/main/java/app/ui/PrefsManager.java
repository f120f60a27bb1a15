package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one named preferences file.
 */
public class PrefsManager {

    private final SharedPreferences prefs;

    private PrefsManager(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static PrefsManager open(Context context, String name) {
        return new PrefsManager(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public int getIntOrDefault(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
