/*
 * Checks two alert paths of StreamingActivity: reports mailed to the backend when a stream doesn't
 * go live, and low-battery events published to the scorer over MQTT. One BackendStandIn runs for
 * the whole class and records each request in received, and mails filters that list to the
 * mail-report path for one match. The first test creates a broadcast through
 * NorviRexStreaming.component, marks its video as not receiving, and advances the looper clock in
 * one-second steps to see which events are mailed before and after the video arrives. The second
 * sends battery broadcasts and reads alerts from the scoreralert topic.
 */
package com.norvirex.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.norvirex.streaming.api.response.CreateLiveStreamRequest;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StreamingAlertsTest {
    /**
     * Shared by both tests; its received list is read while holding the backend object's monitor.
     */
    private static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStandIn.start(0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    static List<String> mails(int matchId) {
        List<String> events = new ArrayList<>();
        // Holds the backend's monitor while iterating received, as lastSync in StreamingClipsTest
        // does.
        synchronized (backend) {
            for (JsonObject o : backend.received)
                if ("youtube/send-report-in-mail".equals(o.get("path").getAsString()) && o.get("match_id").getAsInt() == matchId)
                    events.add(o.get("event").getAsString());
        }
        // Events come back in the order the backend received them, with duplicates kept, so a
        // repeated mail of the same event would show up.
        return events;
    }

    @Test
    public void aStreamThatDoesNotGoLiveWithinAMinuteIsMailedToTheBackendOnce() throws Exception {
        int matchId = 5300;
        backend.addMatch(matchId, "Lions", "Tigers", "T20", "20");
        // The match's mini scorecard is the data object of TICKER.
        backend.setMatchData(matchId, "mini_scorecard", com.google.gson.JsonParser.parseString(TICKER).getAsJsonObject().get("data"));
        // execute() runs the call on the test thread; the data object of its reply supplies the
        // video and stream ids the activity is launched with.
        JsonObject broadcast = NorviRexStreaming.component.addLiveBroadcast("udid-1", "token-1",
                new CreateLiveStreamRequest(matchId, "Final", "", "720p", 1)).execute().body().getAsJsonObject("data");
        String videoId = broadcast.get("video_id").getAsString();
        // While the video id is in notReceiving, the screen's checks never see the stream go live.
        backend.notReceiving.add(videoId);
        Intent intent = StreamingActivityTest.houseChannelIntent("rtmp://127.0.0.1:1/live/key");
        intent.putExtra("matchId", matchId);
        intent.putExtra("extra_video_id", videoId);
        intent.putExtra("extra_stream_id", broadcast.get("stream_id").getAsString());
        try (ServerSocket ingest = new ServerSocket(0)) {
            intent.putExtra("rtmpUrl", "rtmp://127.0.0.1:" + ingest.getLocalPort() + "/live/key");
            StreamingActivity activity = Robolectric.buildActivity(StreamingActivity.class, intent).setup().get();
            activity.btnPublish.performClick();
            ingest.accept().close();
            // The connection is mailed; polled every 5 s, a minute on the first failed attempt is mailed.
            for (int i = 0; i < 90 && mails(matchId).size() < 2; i++) {
                // Each pass moves the looper clock forward one second and sleeps 30 ms of real
                // time; up to 90 simulated seconds are allowed, and the loop ends early once two
                // mails have arrived.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(30);
            }
            assertEquals(Arrays.asList("RESUMED", "DIDN\u2019T_GO_LIVE_1_ATTEMPT"), mails(matchId));
            // The indicator still reads waiting, because the video has not arrived.
            assertEquals(activity.getString(R.string.waiting), activity.liveIndicatorText.getText().toString());

            // Once the video arrives the screen shows it live and the next check mails nothing.
            backend.notReceiving.remove(videoId);
            // 70 more simulated seconds pass the one-minute mark again, so a second not-live mail
            // would appear here if the check still failed.
            for (int i = 0; i < 70; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(30);
            }
            // The indicator now reads live.
            assertEquals(activity.getString(R.string.tab_live), activity.liveIndicatorText.getText().toString());
            assertEquals(Arrays.asList("RESUMED", "DIDN\u2019T_GO_LIVE_1_ATTEMPT"), mails(matchId));
        }
    }

    /**
     * A minimal ticker: team B's summary is empty, and there is no run rate, recent over or
     * result.
     */
    static final String TICKER = "{\"data\":{\"current_inning\":1,\"match_type\":\"T20\",\"team_a\":{\"name\":\"Lions\",\"innings\":[{\"inning\":1,"
            + "\"summary\":{\"score\":\"87/2\",\"over\":\"(10.3 Ov)\"}}]},\"team_b\":{\"name\":\"Tigers\",\"innings\":[{\"inning\":2,\"summary\":{}}]}}}";

    /**
     * Sends the broadcast through the activity, then runs the main looper once so the receiver has
     * handled it before the next call.
     */
    static void battery(StreamingActivity activity, int level, int status) {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void lowBatteryAlertsTheScorerAtTwentyAndFifteenPercent() throws Exception {
        // Random ids in 900000..999998 keep retained messages from other runs apart.
        int matchId = 900000 + (int) (Math.random() * 99999);
        MqttClient scorer = new MqttClient(NorviRexStreaming.DEFAULT_MQTT_URL, MqttClient.generateClientId(), new MemoryPersistence());
        scorer.connect();
        BlockingQueue<String> alerts = new LinkedBlockingQueue<>();
        try {
            scorer.subscribe("scoreralert-" + matchId, 1, (topic, message) -> alerts.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
            // A retained ticker tells when the screen's client is connected.
            scorer.publish("tickerscore-" + matchId, TICKER.getBytes(StandardCharsets.UTF_8), 1, true);
            Intent intent = StreamingActivityTest.houseChannelIntent("rtmp://127.0.0.1:1/live/key");
            intent.putExtra("matchId", matchId);
            StreamingActivity activity = Robolectric.buildActivity(StreamingActivity.class, intent).setup().get();
            StreamingActivityTest.idleUntil(() -> "Lions".equals(activity.tvTitle.getText().toString()));

            // The sequence fixes the alert rule: 40% discharging sends nothing, 18% while charging
            // sends nothing, and 18% discharging alerts once. After that, 17% adds nothing, 14%
            // alerts again, and 10% sends nothing more.
            battery(activity, 40, BatteryManager.BATTERY_STATUS_DISCHARGING);
            battery(activity, 18, BatteryManager.BATTERY_STATUS_CHARGING);
            // A one-second poll that returns null shows that no alert was sent.
            assertNull(alerts.poll(1, TimeUnit.SECONDS));
            battery(activity, 18, BatteryManager.BATTERY_STATUS_DISCHARGING);
            // Allows up to 10 s for the broker round trip.
            assertEquals("{\"event\":\"batteryLow\"}", alerts.poll(10, TimeUnit.SECONDS));
            battery(activity, 17, BatteryManager.BATTERY_STATUS_DISCHARGING);
            battery(activity, 14, BatteryManager.BATTERY_STATUS_DISCHARGING);
            assertEquals("{\"event\":\"batteryLow\"}", alerts.poll(10, TimeUnit.SECONDS));
            battery(activity, 10, BatteryManager.BATTERY_STATUS_DISCHARGING);
            assertNull(alerts.poll(1, TimeUnit.SECONDS));
            // Confirms the 10% reading sent nothing more after the last poll.
            assertTrue(alerts.isEmpty());
        } finally {
            // Clears the retained ticker so later subscribers on the broker do not receive it.
            scorer.publish("tickerscore-" + matchId, new byte[0], 1, true);
            scorer.disconnect();
            scorer.close();
        }
    }
}
