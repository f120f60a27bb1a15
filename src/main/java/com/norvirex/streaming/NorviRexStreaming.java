/*
 * Sets up the app-wide REST client and the live-score MQTT link, and keeps both in static or
 * per-instance state for the screens. onCreate builds a Retrofit LiveStreamApi whose results come
 * back on the main thread, and publishes it through two static fields. connect opens an MQTT
 * client for one match, subscribes to that match's topics once connected, and turns every incoming
 * message into a local broadcast. The score, alert and disconnect methods reuse the stored client
 * and match id, and do nothing while no connected client exists.
 */
package com.norvirex.streaming;

import android.app.Application;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.AppLogger;
import android.os.Handler;
import android.os.Looper;

import app.network.api.ApiResponseCallback;
import app.network.api.GzipRequestInterceptor;
import app.network.api.LiveStreamApi;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

/**
 * The application: holds the REST client of the app's backend.
 */
public class NorviRexStreaming extends Application {

    /** Setting that names the backend's base URL; it defaults to a backend on this machine. */
    public static final String BACKEND_URL_PROPERTY = "norvirex.backend.url";
    /**
     * Retrofit rejects a base URL whose path does not end in a slash, so a value set through
     * BACKEND_URL_PROPERTY must keep the trailing slash this default has.
     */
    public static final String DEFAULT_BACKEND_URL = "http://127.0.0.1:8088/";

    /**
     * Both fields hold the same LiveStreamApi instance, assigned in onCreate; they stay null until
     * the Application has been created.
     */
    public static LiveStreamApi component;
    public static LiveStreamApi apiService;

    /**
     * Set in onCreate, so getInstance returns null if it is called before the Application exists.
     */
    private static NorviRexStreaming instance;

    public static NorviRexStreaming getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new GzipRequestInterceptor()).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(BACKEND_URL_PROPERTY, DEFAULT_BACKEND_URL))
                .client(client)
                // Results are handed to the main thread, as Retrofit does by itself on a device.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create(ApiResponseCallback.gson))
                .build();
        // One create call serves both static names, so callers of either field share the same
        // client and interceptor.
        component = apiService = retrofit.create(LiveStreamApi.class);
    }

    /** Setting that names the MQTT broker of the live scores; it defaults to the broker on this machine. */
    public static final String MQTT_URL_PROPERTY = "norvirex.mqtt.url";
    public static final String DEFAULT_MQTT_URL = "tcp://127.0.0.1:1883";

    /** Topic prefix of the scorer's ball-clip commands (START_BALL / END_BALL), followed by the match id. */
    public String matchVideoTopicPrefix = "matchvideo-";

    /**
     * The live client, or null before connect and after disconnectClient; every other method
     * checks it for null and for a live connection first.
     */
    private MqttAsyncClient mqttClient;
    /**
     * Kept so that the score, alert and subscribe calls build their topic names for the same match
     * that connect was given.
     */
    private int mqttMatchId;

    /**
     * Connects to the broker and subscribes to the match's sync, ball-clip and score topics. Every
     * message is handed on as a local broadcast "intent_filter_mqtt_data" (extras extra_topic,
     * extra_mqtt_msg).
     */
    public void connect(int matchId) {
        // Stored before the client is built, so the score and alert topics follow this match even
        // if construction throws.
        mqttMatchId = matchId;
        try {
            // Each call makes a fresh random client id, and MemoryPersistence keeps in-flight QoS
            // 1 state only in memory, so that state does not survive the process.
            final MqttAsyncClient client = new MqttAsyncClient(System.getProperty(MQTT_URL_PROPERTY, DEFAULT_MQTT_URL),
                    MqttAsyncClient.generateClientId(), new MemoryPersistence());
            mqttClient = client;
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    AppLogger.log("MQTT connection lost " + cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    Intent intent = new Intent("intent_filter_mqtt_data");
                    intent.putExtra("extra_topic", topic);
                    // The payload bytes are decoded as UTF-8 text before the broadcast, so
                    // receivers read a String extra, not bytes.
                    intent.putExtra("extra_mqtt_msg", new String(message.getPayload(), StandardCharsets.UTF_8));
                    LocalBroadcastManager.getInstance(NorviRexStreaming.this).sendBroadcast(intent);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            // With a clean session the broker keeps no subscriptions for this client, which is why
            // they are made in onSuccess after each successful connect.
            options.setCleanSession(true);
            options.setAutomaticReconnect(true);
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    try {
                        // For matchId 42 this subscribes "lastsync_android-42" and
                        // "matchvideo-42", both at QoS 1; a failure here is only logged, and the
                        // score topics are still tried.
                        client.subscribe(new String[]{"lastsync_android-" + matchId, matchVideoTopicPrefix + matchId}, new int[]{1, 1});
                    } catch (MqttException e) {
                        AppLogger.log("MQTT subscribe failed " + e);
                    }
                    // Runs after the connect succeeded, so the isConnected check inside
                    // subscribeScores passes and adds "tickerscore-" and "fullscore-" plus the
                    // match id.
                    subscribeScores();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    AppLogger.log("MQTT connect failed " + exception);
                }
            });
        } catch (MqttException e) {
            AppLogger.log("MQTT client failed " + e);
        }
    }

    public void subscribeScores() {
        try {
            // A call made before the connect finishes, or after disconnectClient, silently
            // subscribes to nothing.
            if (mqttClient != null && mqttClient.isConnected())
                mqttClient.subscribe(new String[]{"tickerscore-" + mqttMatchId, "fullscore-" + mqttMatchId}, new int[]{1, 1});
        } catch (MqttException e) {
            AppLogger.log("MQTT subscribe failed " + e);
        }
    }

    public void unsubscribeScores() {
        try {
            // Removes the same two score topics that subscribeScores adds, built from the stored
            // match id; it is a no-op without a live connection.
            if (mqttClient != null && mqttClient.isConnected())
                mqttClient.unsubscribe(new String[]{"tickerscore-" + mqttMatchId, "fullscore-" + mqttMatchId});
        } catch (MqttException e) {
            AppLogger.log("MQTT unsubscribe failed " + e);
        }
    }

    /** Sends a stream event (for example {"event":"batteryLow"}) to the scorer's app. */
    public void publishScorerAlert(String payload) {
        try {
            if (mqttClient != null && mqttClient.isConnected())
                mqttClient.publish("scoreralert-" + mqttMatchId, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            AppLogger.log("MQTT publish failed " + e);
        }
    }

    public void disconnectClient() {
        MqttAsyncClient client = mqttClient;
        // The field is cleared first, so concurrent calls to the other methods see null and skip
        // the client being shut down.
        mqttClient = null;
        if (client == null) return;
        try {
            // Waits at most 2000 ms for the disconnect; close comes after it because Paho refuses
            // to close a client that is still connected.
            if (client.isConnected()) client.disconnect().waitForCompletion(2000);
            client.close();
        } catch (MqttException e) {
            AppLogger.log("MQTT disconnect failed " + e);
        }
    }
}
