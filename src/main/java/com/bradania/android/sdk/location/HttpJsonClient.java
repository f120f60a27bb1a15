/*
 * Sends one JSON POST and returns only its status code.
 */
package com.bradania.android.sdk.location;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import http.HttpResult;

/**
 * Posts a JSON text and returns the status.
 */
public class HttpJsonClient {
    public static HttpResult postJson(String url, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The 30 s limit applies to connecting and to each read separately.
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes("UTF-8"));
            }
            // Only the status code is read, never the response body; the connection is closed in
            // finally even when writing fails.
            return new HttpResult(conn.getResponseCode());
        } finally {
            conn.disconnect();
        }
    }
}
