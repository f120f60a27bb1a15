/*
 * Keeps string settings in a concurrent map that lasts only as long as the process, with no
 * context needed.
 */
package com.bradania.android.sdk.location;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide string settings the SDK is handed without a context (such as the user id).
 */
public class PreferenceStore {
    private static final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    public static void putString(String key, String value) {
        // ConcurrentHashMap does not accept null values, so a null removes the key instead, and
        // getString then returns the default.
        if (value == null) values.remove(key);
        else values.put(key, value);
    }

    public static String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }
}
