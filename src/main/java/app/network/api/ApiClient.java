package app.network.api;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

/**
 * Runs backend calls by tag, so that a screen can cancel the call it started.
 */
public class ApiClient {

    private static final Map<String, Call> calls = new HashMap<>();

    public static void request(String tag, Call call, ApiResponseCallback callback) {
        synchronized (calls) {
            calls.put(tag, call);
        }
        call.enqueue(callback);
    }

    public static void cancelRequest(String tag) {
        Call call;
        synchronized (calls) {
            call = calls.remove(tag);
        }
        if (call != null)
            call.cancel();
    }
}
