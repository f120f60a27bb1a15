// Stand-in for the Facebook SDK's GraphRequest: sends the request over HTTP to the Graph stand-in (FacebookSdk.getGraphUrl()).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private JSONObject graphObject;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback callback) {
        GraphRequest request = new GraphRequest(accessToken, graphPath, null, HttpMethod.POST, callback);
        request.graphObject = graphObject;
        return request;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Sends on a background thread; the callback runs on the main thread. */
    public void executeAsync() {
        // The callback is posted to the main looper as in the SDK, but each call starts its own
        // thread instead of using the SDK's executor.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            GraphResponse response = executeAndWait();
            if (callback != null) main.post(() -> callback.onCompleted(response));
        }, "GraphRequest").start();
    }

    public GraphResponse executeAndWait() {
        // The path may carry its own query (status=...&privacy={...}); it is re-encoded with the rest.
        String path = graphPath;
        Map<String, String> query = new LinkedHashMap<>();
        int q = path.indexOf('?');
        if (q >= 0) {
            for (String pair : path.substring(q + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            path = path.substring(0, q);
        }
        Map<String, String> body = new LinkedHashMap<>();
        for (String key : parameters.keySet()) {
            body.put(key, String.valueOf(parameters.get(key)));
        }
        if (graphObject != null) {
            for (Iterator<String> keys = graphObject.keys(); keys.hasNext(); ) {
                String key = keys.next();
                body.put(key, String.valueOf(graphObject.opt(key)));
            }
        }
        // Only access_token is added, whereas the SDK also sends format=json and sdk=android.
        if (accessToken != null) body.put("access_token", accessToken.getToken());
        if (httpMethod == HttpMethod.GET) {
            query.putAll(body);
            body.clear();
        }
        try {
            // The path goes straight after getGraphUrl with no Graph API version segment, which
            // the SDK adds in front of paths.
            String url = FacebookSdk.getGraphUrl() + (path.startsWith("/") ? path : "/" + path);
            if (!query.isEmpty()) url += "?" + encode(query);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(httpMethod.name());
            if (httpMethod == HttpMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(encode(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String raw = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            JSONObject json = new JSONObject(raw);
            JSONObject error = json.optJSONObject("error");
            if (status >= 400 || error != null) {
                error = error == null ? new JSONObject() : error;
                return new GraphResponse(null, null, new FacebookRequestError(status, error.optInt("code"),
                        error.optString("type"), error.optString("message")));
            }
            return new GraphResponse(raw, json, null);
        } catch (IOException | JSONException e) {
            // A network or JSON failure becomes an error with status and code -1 and the message
            // text. The SDK keeps the exception itself in the error instead.
            return new GraphResponse(null, null, new FacebookRequestError(-1, -1, "FacebookException", String.valueOf(e.getMessage())));
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "{}";
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = input.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
