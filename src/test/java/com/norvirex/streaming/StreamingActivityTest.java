/*
 * Exercises StreamingActivity under Robolectric against real local sockets, an in-process HTTP
 * server, and the MQTT broker at NorviRexStreaming.DEFAULT_MQTT_URL, which must accept connections
 * for the broker tests. houseChannelIntent builds the launch intent every test starts from, and
 * idleUntil runs the main looper while background threads deliver their results. The tests check
 * the laid-out controls, that Go Live connects to an RTMP ingest port and switches between pause
 * and resume, and that a refused connection resets the button. They also check that a mini
 * scorecard without data leaves the screen open, that broker messages reach the ticker, and that
 * low battery is published back. The other test classes reuse houseChannelIntent and idleUntil.
 */
package com.norvirex.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StreamingActivityTest {

    /** The extras CreateStreamCHChannelActivity puts when it opens the stream screen. */
    static Intent houseChannelIntent(String rtmpUrl) {
        // All extras have fixed values so tests can assert on them; a test overrides matchId or
        // rtmpUrl by putting the same key again, which replaces the earlier value.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamingActivity.class);
        intent.putExtra("rtmpUrl", rtmpUrl);
        intent.putExtra("extra_video_id", "vid-1");
        intent.putExtra("extra_stream_id", "stream-1");
        intent.putExtra("accessToken", "token-1");
        // matchId goes in as an int; opensWithItsControlsLaidOut expects the activity's matchId
        // field to be 501.
        intent.putExtra("matchId", 501);
        intent.putExtra("udid", "udid-1");
        intent.putExtra("extra_stream_name", "Final");
        intent.putExtra("extra_enable_video_analyst", 0);
        intent.putExtra("extra_transaction_id", 7);
        intent.putExtra("extra_streaming_purchased_plan_inning", 2);
        intent.putExtra("current_inning", 1);
        intent.putExtra("extra_is_official", 1);
        intent.putExtra("extra_stream_resolution", "720p");
        return intent;
    }

    @Test
    public void opensWithItsControlsLaidOut() {
        // setup() runs create, start and resume and makes the window visible, so the views are
        // measured and laid out before the size checks.
        ActivityController<StreamingActivity> controller =
                Robolectric.buildActivity(StreamingActivity.class, houseChannelIntent("rtmp://127.0.0.1:1935/live/key")).setup();
        StreamingActivity activity = controller.get();

        // rtmpUrl is read from the class, not the instance, because it is a static field.
        assertEquals("rtmp://127.0.0.1:1935/live/key", StreamingActivity.rtmpUrl);
        assertEquals(501, activity.matchId);
        assertNotNull(activity.rtmpCamera);
        // The controls the user works the stream with, bound by the layout and the ViewBinding.
        View[] controls = {activity.btnPublish, activity.btnEnd, activity.btnSwitchCamera, activity.btnRecord,
                activity.btnMute, activity.btnReset, activity.btnScore, activity.zoomControls, activity.glView};
        for (View control : controls) {
            assertNotNull(control);
            assertEquals(View.VISIBLE, control.getVisibility());
            assertTrue(control.isShown());
            // A non-zero width and height show that layout actually placed each control, which
            // isShown alone does not prove.
            assertTrue(control.getWidth() > 0 && control.getHeight() > 0);
        }
        assertEquals(activity.getString(R.string.go_live), activity.btnPublish.getText().toString());
        assertEquals(activity.getString(R.string.mute), activity.btnMute.getText().toString());
        assertEquals(activity.getString(R.string.waiting), activity.liveIndicatorText.getText().toString());
        // The ticker sits over the camera preview; the overlay panels stay hidden until chosen.
        assertTrue(activity.tickerLayout.isShown());
        assertEquals(View.GONE, activity.layOverlayOptions.getVisibility());
        // Takes the activity through pause, stop and destroy so its teardown callbacks run before
        // the next test.
        controller.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds (background callbacks post to it). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Each round runs everything queued on the main looper, checks the condition, then sleeps
        // 50 ms of real time so background threads can post. The condition is checked after
        // idling, so a callback already queued passes on the first round. After 15 s of wall time
        // it fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    @Test
    public void publishStreamsToTheIngestServer() throws Exception {
        // Port 0 gives a free port chosen by the system; the socket is accepted but nothing is
        // ever sent, so the test checks only that the connection is made.
        try (ServerSocket ingest = new ServerSocket(0)) {
            ActivityController<StreamingActivity> controller = Robolectric.buildActivity(StreamingActivity.class,
                    houseChannelIntent("rtmp://127.0.0.1:" + ingest.getLocalPort() + "/live/key")).setup();
            StreamingActivity activity = controller.get();
            activity.btnPublish.performClick();
            // accept blocks until the click has opened a connection to the ingest port.
            try (Socket accepted = ingest.accept()) {
                assertTrue(accepted.isConnected());
            }
            // Once streaming starts, the button reads "pause" and layLoading is still visible.
            idleUntil(() -> activity.rtmpCamera.isStreaming());
            assertEquals("pause", activity.btnPublish.getText().toString());
            assertEquals(View.VISIBLE, activity.layLoading.getVisibility());

            // Pressed again it pauses: the stream stops and the control offers to resume.
            activity.btnPublish.performClick();
            assertEquals("resume", activity.btnPublish.getText().toString());
            assertTrue(!activity.rtmpCamera.isStreaming());
        }
    }

    @Test
    public void publishFailureOffersToStartAgain() throws Exception {
        // Binding to port 0 and closing the socket at once gives a port that has no listener, so
        // the connection attempt is refused.
        int closedPort;
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        StreamingActivity activity = Robolectric.buildActivity(StreamingActivity.class,
                houseChannelIntent("rtmp://127.0.0.1:" + closedPort + "/live/key")).setup().get();
        activity.btnPublish.performClick();
        // The failure reaches the button through the main looper, so the test waits for its label
        // to return to "start".
        idleUntil(() -> "start".equals(activity.btnPublish.getText().toString()));
        assertEquals(View.GONE, activity.layLoading.getVisibility());
        assertTrue(!activity.rtmpCamera.isStreaming());
    }

    @Test
    public void goingLiveWithAMiniScoreWithoutDataKeepsStreaming() throws Exception {
        // A backend whose mini scorecard succeeds with no data; its other answers carry an empty object.
        com.sun.net.httpserver.HttpServer backend = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // A concurrent set, because the HTTP server's handler threads add paths while the test
        // thread reads them.
        java.util.Set<String> asked = java.util.concurrent.ConcurrentHashMap.newKeySet();
        backend.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path containing get-mini-scorecard gets status true with no data key at all;
            // every other path gets an empty data object.
            byte[] body = (path.contains("get-mini-scorecard") ? "{\"status\":true}" : "{\"status\":true,\"data\":{}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // The path is recorded only after the response is closed, so when the condition sees
            // it the app has already been answered.
            asked.add(path);
        });
        backend.start();
        // The earlier backend URL property is saved so that finally can restore or clear it, which
        // keeps other tests on their own setting.
        String setting = System.getProperty(NorviRexStreaming.BACKEND_URL_PROPERTY);
        try (ServerSocket ingest = new ServerSocket(0)) {
            // The application's onCreate runs again after the property is set, so the backend URL
            // it reads is this server's.
            System.setProperty(NorviRexStreaming.BACKEND_URL_PROPERTY, "http://127.0.0.1:" + backend.getAddress().getPort() + "/");
            ((NorviRexStreaming) RuntimeEnvironment.getApplication()).onCreate();
            ActivityController<StreamingActivity> controller = Robolectric.buildActivity(StreamingActivity.class,
                    houseChannelIntent("rtmp://127.0.0.1:" + ingest.getLocalPort() + "/live/key")).setup();
            StreamingActivity activity = controller.get();
            activity.btnPublish.performClick();
            // The ingest connection is accepted and closed at once; this test concerns the backend
            // reply, not the stream.
            ingest.accept().close();
            // Waits until the scorecard request has been answered.
            idleUntil(() -> asked.stream().anyMatch(path -> path.contains("get-mini-scorecard")));
            // Another twenty rounds of 50 ms sleep and idle give the reply's callback time to run
            // before the check that the screen is not finishing.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(!activity.isFinishing());
            controller.pause().stop().destroy();
        } finally {
            if (setting == null) System.clearProperty(NorviRexStreaming.BACKEND_URL_PROPERTY);
            else System.setProperty(NorviRexStreaming.BACKEND_URL_PROPERTY, setting);
            // stop(0) closes the server without waiting for exchanges still in progress.
            backend.stop(0);
        }
    }

    /** A ticker message as the scorer's app sends it on tickerscore-<matchId>. */
    static String ticker(String matchResult) {
        // Team A is 87/2 after 10.3 overs at a run rate of 8.29 in inning 1, and team B is yet to
        // bat. matchResult is inserted without escaping, so it must not contain a double quote.
        return "{\"data\":{\"current_inning\":1,\"match_type\":\"T20\",\"overs\":20,\"recent_over\":\"1 4 0 6\","
                + "\"match_result\":\"" + matchResult + "\","
                + "\"team_a\":{\"name\":\"Lions\",\"innings\":[{\"inning\":1,\"total_run\":87,\"total_wicket\":2,"
                + "\"summary\":{\"score\":\"87/2\",\"over\":\"(10.3 Ov)\",\"rr\":\"8.29\"}}]},"
                + "\"team_b\":{\"name\":\"Tigers\",\"innings\":[{\"inning\":2,\"summary\":{\"score\":\"Yet To Bat\"}}]}}}";
    }

    /** Publishes the message retained on the topic, so the screen's client gets it when it subscribes; returns the scorer's client. */
    static MqttClient publishRetained(String topic, String message) throws Exception {
        // connect() uses default options, so the broker at DEFAULT_MQTT_URL must be reachable;
        // MemoryPersistence keeps QoS 1 in-flight state in memory only.
        MqttClient scorer = new MqttClient(NorviRexStreaming.DEFAULT_MQTT_URL, MqttClient.generateClientId(), new MemoryPersistence());
        scorer.connect();
        // QoS 1 with retained set keeps the message on the broker for clients that subscribe
        // later.
        scorer.publish(topic, message.getBytes(StandardCharsets.UTF_8), 1, true);
        return scorer;
    }

    static void clearRetained(MqttClient scorer, String topic) throws Exception {
        // Under MQTT, an empty retained payload removes the topic's retained message, so a later
        // run with the same match id does not receive it. The client is then disconnected and
        // closed.
        scorer.publish(topic, new byte[0], 1, true);
        scorer.disconnect();
        scorer.close();
    }

    @Test
    public void brokerTickerMessageReachesTheTicker() throws Exception {
        // Math.random() * 99999 truncates to 0..99998, so ids fall in 700000..799998, keeping this
        // topic apart from other runs on the same broker.
        int matchId = 700000 + (int) (Math.random() * 99999);
        MqttClient scorer = publishRetained("tickerscore-" + matchId, ticker(""));
        try {
            Intent intent = houseChannelIntent("rtmp://127.0.0.1:1/live/key");
            intent.putExtra("matchId", matchId);
            StreamingActivity activity = Robolectric.buildActivity(StreamingActivity.class, intent).setup().get();
            // The title changing to Lions shows the retained ticker was received and applied.
            idleUntil(() -> "Lions".equals(activity.tvTitle.getText().toString()));
            assertEquals("87/2", activity.tvScore.getText().toString());
            assertEquals("(10.3 Ov)", activity.infoLabel.getText().toString());
            assertEquals("1 4 0 6", activity.thisOverText.getText().toString());
            // The run rate is shown as the summary's rr value with a "CRR: " prefix.
            assertEquals("CRR: 8.29", activity.currentRunRateText.getText().toString());
        } finally {
            clearRetained(scorer, "tickerscore-" + matchId);
        }
    }

    @Test
    public void lowBatteryAlertsTheScorer() throws Exception {
        // Ids fall in 900000..999998.
        int matchId = 900000 + (int) (Math.random() * 99999);
        java.util.concurrent.BlockingQueue<String> alerts = new java.util.concurrent.LinkedBlockingQueue<>();
        MqttClient scorer = new MqttClient(NorviRexStreaming.DEFAULT_MQTT_URL, MqttClient.generateClientId(), new MemoryPersistence());
        scorer.connect();
        // The scorer subscribes before the screen opens, so any alert the screen publishes has a
        // listener.
        scorer.subscribe("scoreralert-" + matchId, (topic, message) -> alerts.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        // A retained ticker tells when the screen's client has connected and subscribed.
        scorer.publish("tickerscore-" + matchId, ticker("").getBytes(StandardCharsets.UTF_8), 1, true);
        try {
            Intent intent = houseChannelIntent("rtmp://127.0.0.1:1/live/key");
            intent.putExtra("matchId", matchId);
            StreamingActivity activity = Robolectric.buildActivity(StreamingActivity.class, intent).setup().get();
            // Waiting for the ticker shows that the screen's client is connected before the
            // battery broadcast is sent.
            idleUntil(() -> "Lions".equals(activity.tvTitle.getText().toString()));
            // "level" and "status" are BatteryManager's EXTRA_LEVEL and EXTRA_STATUS keys; status
            // 3 is BATTERY_STATUS_DISCHARGING.
            activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 18).putExtra("status", 3));
            idleUntil(() -> alerts.contains("{\"event\":\"batteryLow\"}"));
        } finally {
            clearRetained(scorer, "tickerscore-" + matchId);
        }
    }
}
