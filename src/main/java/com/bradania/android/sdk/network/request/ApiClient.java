/*
 * Talks to the SDK's backend through one shared Volley queue. It fetches the server list, picks
 * the server with the lowest ping, can resolve that server's location from a trace endpoint, and
 * posts finished speed test results. fetchBestServer may hand off to fetchServerLocation, and both
 * report through the same ServerLookupCallback. saveTestResult instead reports through the user
 * info listener held by SpeedTestCallbacks. Each network method has an async mode that queues the
 * request and returns, and a sync mode that blocks the calling thread on a RequestFuture and then
 * calls the same listeners itself.
 */
package com.bradania.android.sdk.network.request;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradania.android.sdk.Public.Model.Client;
import com.bradania.android.sdk.Public.Model.Location;
import com.bradania.android.sdk.Public.Model.mobileTakenTest;
import com.bradania.android.sdk.Public.Model.mobileTakenTestWrapper;
import com.bradania.android.sdk.Public.Model.userObject;
import com.bradania.android.sdk.Public.Model.userObjectWrapper;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.config.Config;
import com.bradania.android.sdk.network.DomainProvider;
import com.bradania.android.sdk.network.SpeedTestCallbacks;
import com.bradania.android.sdk.location.ProbeManager;
import com.bradania.android.sdk.utils.PingRunner;
import com.bradania.android.sdk.utils.SdkUtils;
import com.bradania.android.sdk.utils.UniqueIdProvider;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Static and set only by the constructor, so the context from the first getInstance call is
     * kept for as long as the class is loaded; getRequestQueue builds the queue from its
     * application context.
     */
    private static Context appContext;
    private RequestQueue requestQueue;
    private static ApiClient instance;

    private ApiClient(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so two threads can't each build an instance; every later call ignores its
     * context argument and returns the first instance.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    // 1 if a tun0/ppp0 interface is up, 0 if not, -1 if the interfaces can't be read
    public static int getVpnStatus() {
        int status = 0;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The name check uses contains, so any name holding tun0 or ppp0 counts, and an
                // interface that is up but has no addresses is skipped.
                if (nif.isUp() && nif.getInterfaceAddresses().size() != 0
                        && (nif.getName().contains("tun0")||nif.getName().contains("ppp0"))) {
                    status = 1;
                    break;
                }
            }
        } catch (SocketException e) {
            status = -1;
        }
        return status;
    }

    public RequestQueue getRequestQueue() {
        // Created lazily from the application context rather than the context passed in; the
        // constructor calls this once, so every later call returns the same queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addRequest(Request<T> req) {
        // Volley's DefaultRetryPolicy allows another attempt only while its retry count is at most
        // the maximum, so -1 gives a single attempt with a 60 s timeout.
        req.setRetryPolicy(new DefaultRetryPolicy(60000, -1, 1));
        getRequestQueue().add(req);
    }

    public <T> void addRequestWithRetry(Request<T> req, int timeoutMs, int numRetries) {
        // numRetries is the total number of attempts: with 10000 and 3, Volley allows 2 retries,
        // and a backoff multiplier of 1 doubles the timeout each time, giving 10 s, 20 s and then
        // 40 s.
        req.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, numRetries - 1, 1));
        getRequestQueue().add(req);
    }

    public static Server pickBestServer(List<Server> servers) {
        // The first server is always taken. A later server replaces it only with a measured
        // (not -1, a failed ping) and strictly lower rtt, so ties keep the earlier one. An empty
        // list returns null.
        int minRtt = -1;
        Server bestServer = null;
        for (Server server : servers) {
            final int rtt = PingRunner.pingMinRtt(server.Domain, 3, 1, 0.2);
            // For rtts of -1, 40 and 30, the first server is taken with minRtt -1, 40 replaces it
            // because no rtt has been measured yet, and 30 replaces that, so the third server is
            // returned; if every ping fails, the first server is returned.
            if (bestServer == null || (rtt != -1 && (minRtt == -1 || rtt < minRtt))) {
                minRtt = rtt;
                bestServer = server;
            }
        }
        return bestServer;
    }

    public static void fetchBestServer(final Context context, final ServerLookupCallback callback, final boolean isAsync) {

        // A clientId of 0 fails at once, before any request, with onFailure running on the calling
        // thread.
        if (DomainProvider.clientId == 0) {
            callback.onFailure("Wrong clientId. Please, contact us to get more information.");
            return;
        }

        String host = DomainProvider.getInstance(context).getServerListUrl();
        Config config = ProbeManager.loadConfig(context, null);

        // The URL from DomainProvider is only a default; a servers URL in the stored config
        // replaces it when every step of this chain is non-null.
        if (config != null
                && config.getSettings() != null
                && config.getSettings().getServers() != null
                && config.getSettings().getServers().getUrlForApp(context) != null) {
            host = config.getSettings().getServers().getUrlForApp(context);
        }

        JSONObject requestBody = null;

        try {
            Gson gson = new Gson();
            userObjectWrapper userObjectWrapper =
                    new userObjectWrapper(
                            new userObject(
                                    UniqueIdProvider.getInstance(context).getUserId(),
                                    new Client(DomainProvider.clientId),
                                    new Location(context))
                    );
            // If the Gson output can't be parsed back as JSON, requestBody stays null and
            // JsonArrayRequest sends the POST with no body.
            requestBody = new JSONObject(gson.toJson(userObjectWrapper));
        } catch (JSONException e) {
        }

        final String url;
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // getNetworkOperator gives the operator's numeric code, which is added as
            // host?mnc=<code> only when it is non-empty; otherwise the host is used as is.
            String carrier = telephonyManager.getNetworkOperator();
            if (carrier != null && !carrier.isEmpty()) {
                url = host + "?mnc=" + carrier;
            } else {
                url = host;
            }
        } else {
            url = host;
        }

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onFailure("Error: " + error.getMessage());
            }
        };

        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The JSONArray is turned back into text so that Gson can map it onto a list of
                // Server objects.
                String serversResponse = response.toString();
                Gson gson = new Gson();
                List<Server> servers = gson.fromJson(serversResponse,
                        new TypeToken<List<Server>>() {
                        }.getType());
                // An empty array reports failure without pinging anything.
                if (servers.size() > 0) {
                    Server bestServer = pickBestServer(servers);

                    // On a connection that is not Wi-Fi, the chosen server's UserISP is set to the
                    // operator name from the telephony service.
                    if (bestServer != null && !SdkUtils.isWifiConnected(context)) {
                        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            bestServer.UserISP = telephonyManager.getNetworkOperatorName();
                        }
                    }

                    // A domain under test-server.example gets its location from
                    // fetchServerLocation, which then calls the callback in place of this method.
                    if (bestServer != null && bestServer.Domain.contains("test-server.example")) {
                        fetchServerLocation(context, bestServer, callback, isAsync);
                    } else {
                        if (bestServer != null) {
                            callback.onSuccess(bestServer);
                        } else {
                            callback.onFailure("Server == null");
                        }
                    }
                } else {
                    callback.onFailure("Empty server list");
                }
            }
        };

        // In async mode a failure arrives on Volley's delivery thread, and the list is handled on
        // a new thread, since picking the best server pings each one. In sync mode the calling
        // thread blocks up to 10 s and then runs listener or errorListener itself. Volley delivers
        // to the main thread by default, so the sync path must not be called from the main thread.
        if (isAsync) {
            JsonArrayRequest jr = new JsonArrayRequest(Request.Method.POST, url,
                    requestBody,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(final JSONArray response) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResponse(response);
                                }
                            }).start();
                        }
                    }, errorListener);

            // Up to 3 attempts with growing timeouts, as set by addRequestWithRetry.
            ApiClient.getInstance(context.getApplicationContext()).addRequestWithRetry(jr, 10000, 3);
        } else {
            // The future is both the listener and the error listener, so a Volley error surfaces
            // as an ExecutionException from get.
            RequestFuture<JSONArray> future = RequestFuture.newFuture();
            JsonArrayRequest jr = new JsonArrayRequest(Request.Method.POST, url,
                    requestBody,
                    future, future);
            // Added straight to the queue, so this request keeps Volley's default retry policy
            // rather than the one addRequestWithRetry sets.
            ApiClient.getInstance(context.getApplicationContext()).getRequestQueue().add(jr);

            try {
                // The listener runs on the calling thread here, so its pings, and any sync
                // fetchServerLocation it chains into, also run there.
                listener.onResponse(future.get(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                // Interruption, a Volley error and the 10 s timeout all end in errorListener, so
                // the callback gets onFailure with the error's message.
                errorListener.onErrorResponse(new VolleyError(e));

            } catch (ExecutionException e) {
                errorListener.onErrorResponse(new VolleyError(e));

            } catch (TimeoutException e) {
                errorListener.onErrorResponse(new VolleyError(e));
            }
        }
    }

    /**
     * Fills in the server's city, country name and country code from the colo field of a fixed
     * trace URL, then reports that same server object; the server's own domain is not used for the
     * request.
     */
    public static void fetchServerLocation(final Context context, final Server server,
                                           final ServerLookupCallback callback, final boolean isAsync) {

        Response.Listener<String> serverLocationListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The trace response has one key=value pair per line
                    Map<String, String> map = new HashMap<>();
                    // Lines are split on LF or CRLF. A line such as a=b gives two parts, while a
                    // line with no '=', with more than one '=', or with an empty value (split
                    // drops trailing empty strings) is skipped.
                    String[] lines = response.split("\\r?\\n");
                    for (String line : lines) {
                        String[] keyValue = line.split("=");

                        if (keyValue.length == 2) {
                            map.put(keyValue[0], keyValue[1]);
                        }
                    }

                    String cityCode = map.get("colo");
                    if (cityCode != null) {
                        // City is null if the colo code isn't in cityByColo. An unknown code also
                        // gives a null countryCode, and new Locale with a null country throws
                        // NullPointerException, which the catch below turns into onFailure.
                        server.Location.City = ColoLocations.cityByColo.get(cityCode);
                        String countryCode = ColoLocations.countryCodeByColo.get(cityCode);
                        Locale locale = new Locale("", countryCode);
                        // getDisplayCountry with an English locale gives the country name in
                        // English; for example, GB gives United Kingdom.
                        server.Location.Country = locale.getDisplayCountry(new Locale("en"));
                        server.Location.CountryCode = countryCode;
                        callback.onSuccess(server);
                    } else {
                        callback.onFailure("Cloudflare cityCode == null");
                    }

                } catch (Exception e) {
                    // Any exception while parsing or looking up, including that
                    // NullPointerException, ends as onFailure with the exception's message, which
                    // may be null.
                    callback.onFailure(e.getMessage());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onFailure("Error: " + error.getMessage());
            }
        };

        if (isAsync) {
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    "https://uk.test-server.example/cdn-cgi/trace",
                    serverLocationListener, errorListener);

            // Up to 3 attempts; the sync branch below instead waits 10 s under Volley's default
            // policy.
            ApiClient.getInstance(context.getApplicationContext()).addRequestWithRetry(stringRequest, 10000, 3);

        } else {
            RequestFuture<String> future = RequestFuture.newFuture();
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    "https://uk.test-server.example/cdn-cgi/trace",
                    future, future);
            ApiClient.getInstance(context.getApplicationContext()).getRequestQueue().add(stringRequest);

            try {
                // A timeout, an interruption or a Volley error all go to errorListener, so the
                // callback gets onFailure.
                serverLocationListener.onResponse(future.get(10, TimeUnit.SECONDS));

            } catch (InterruptedException e) {
                errorListener.onErrorResponse(new VolleyError(e));

            } catch (ExecutionException e) {
                errorListener.onErrorResponse(new VolleyError(e));

            } catch (TimeoutException e) {
                errorListener.onErrorResponse(new VolleyError(e));
            }
        }
    }

    /**
     * Posts one finished test with the user id, the result's location, server and VPN status, then
     * passes the ip and provider title from the reply to the user info listener, if one is set.
     */
    public static void saveTestResult(final Context context, SpeedTestResult result, final boolean isAsync) {

        // When saving is disabled, nothing is sent and no listener is called.
        if (!DomainProvider.getInstance(context).isSaveResultsEnabled()) return;
        JSONObject params = null;

        try {
            Gson gson = new Gson();
            mobileTakenTestWrapper testWrapper =
                    new mobileTakenTestWrapper(
                            new mobileTakenTest(
                                    context,
                                    UniqueIdProvider.getInstance(context).getUserId().intValue(),
                                    new Location(context, result.getLocationLatitude().floatValue(),
                                            result.getLocationLongitude().floatValue(), result.getLocationAccuracy()),
                                    result.getServer(),
                                    result, getVpnStatus())
                    );
            // If the JSON can't be built, params stays null and the POST goes out with no body.
            params = new JSONObject(gson.toJson(testWrapper));
        } catch (JSONException e) {
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // These defaults stay when the reply lacks the nested keys. The ip is read before
                // the title, so a reply without Provider still gives a real ip.
                String ip = "-";
                String providerTitle = "-";

                try {
                    ip = response.getJSONObject("SaveMobileTakenTestResult")
                            .getJSONObject("User")
                            .getJSONObject("Location")
                            .getString("IPAddress");
                    providerTitle = response.getJSONObject("SaveMobileTakenTestResult")
                            .getJSONObject("Provider")
                            .getString("Title");
                } catch (Exception e) {
                    // values that could not be read stay "-"
                } finally {
                    // Runs whether or not parsing failed, so a set listener is always called on a
                    // successful reply; when not on Wi-Fi, the title from the reply is replaced by
                    // the operator name.
                    if (SpeedTestCallbacks.getUserInfoListener() != null) {
                        if (!SdkUtils.isWifiConnected(context)) {
                            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            if (telephonyManager != null) {
                                providerTitle = telephonyManager.getNetworkOperatorName();
                            }
                        }
                        SpeedTestCallbacks.getUserInfoListener().getUserInfoCallback(ip, providerTitle);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request gives the listener null for both values, unlike the "-"
                // defaults used when a reply can't be read.
                if (SpeedTestCallbacks.getUserInfoListener() != null) {
                    SpeedTestCallbacks.getUserInfoListener().getUserInfoCallback(null, null);
                }
            }
        };

        if (isAsync) {
            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST,
                    "https://www.results-api.example/TakenTests.svc/json/SaveMobileTakenTest",
                    params, responseListener, errorListener);
            // In async mode, addRequest then replaces this policy with its own 60 s single-attempt
            // policy.
            request.setRetryPolicy(new DefaultRetryPolicy(0, 1,
                    1));

            ApiClient.getInstance(context.getApplicationContext()).addRequest(request);
        } else {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST,
                    "https://www.results-api.example/TakenTests.svc/json/SaveMobileTakenTest",
                    params, future, future);
            request.setRetryPolicy(new DefaultRetryPolicy(0, 1,
                    1));
            // Added straight to the queue, so the policy set above is the one used here.
            ApiClient.getInstance(context.getApplicationContext()).getRequestQueue().add(request);

            try {
                // Any failure, including the 20 s wait running out, ends in errorListener and so
                // in a null, null callback.
                responseListener.onResponse(future.get(20, TimeUnit.SECONDS));

            } catch (InterruptedException e) {
                errorListener.onErrorResponse(new VolleyError(e));

            } catch (ExecutionException e) {
                errorListener.onErrorResponse(new VolleyError(e));

            } catch (TimeoutException e) {
                errorListener.onErrorResponse(new VolleyError(e));
            }
        }
    }

}
