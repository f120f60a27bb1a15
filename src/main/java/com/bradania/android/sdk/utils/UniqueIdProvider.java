package com.bradania.android.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradania.android.sdk.location.PreferenceStore;

import java.util.UUID;

/**
 * The install's unique id and the SDK user's id, with the per-install privacy switches.
 */
public class UniqueIdProvider {
    private static UniqueIdProvider instance;
    private final SharedPreferences prefs;

    private UniqueIdProvider(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("bradania_sdk", Context.MODE_PRIVATE);
    }

    public static synchronized UniqueIdProvider getInstance(Context context) {
        if (instance == null) {
            instance = new UniqueIdProvider(context);
        }
        return instance;
    }

    /**
     * A random id made on first use and kept for the install.
     */
    public synchronized String getUniqueId() {
        String id = prefs.getString("uniqueId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("uniqueId", id).apply();
        }
        return id;
    }

    /**
     * The id the host app set through Logger.setUserId, 0 when none.
     */
    public Long getUserId() {
        try {
            return Long.parseLong(PreferenceStore.getString("SDKUserID", "0"));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean isEuCheckEnabled() {
        return prefs.getBoolean("euCheckEnabled", true);
    }
}
