/*
 * Turns text into single-line Base64 of its UTF-8 bytes.
 */
package com.bradania.android.sdk.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a stored or uploaded payload (Base64 of its UTF-8 bytes).
 */
public class CoreHelper {
    public static String encode(String text) {
        // NO_WRAP keeps the output on one line, with no line breaks inserted.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
