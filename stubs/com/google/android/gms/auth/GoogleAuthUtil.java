// Stand-in for Play services' GoogleAuthUtil: an OAuth token per account and scope, made and kept in memory.
package com.google.android.gms.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final Map<String, String> TOKENS = new HashMap<>();

    /**
     * Never throws, even on the main thread, unlike Play services.
     */
    public static synchronized String getToken(Context context, String accountName, String scope) {
        return TOKENS.computeIfAbsent(accountName + " " + scope, k -> "ya29.standin-" + UUID.randomUUID());
    }
}
