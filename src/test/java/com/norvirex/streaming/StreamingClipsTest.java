/*
 * Tests how StreamingActivity records ball clips on scorer commands and records the whole match on
 * the device. A BackendStandIn and an S3Server run for the whole class; open builds the activity
 * for a match, and runUntil advances the main looper clock in 50 ms steps until a condition holds.
 * The first test sends START_BALL and END_BALL on matchvideo-<matchId>: a dot ball's clip file is
 * deleted, while a four's clip is uploaded to S3, stored by BallStatisticsDbHelper, and synced to
 * the backend, which lastSync reads back. The second sets the save-in-local preference and checks
 * the full-match file that recording creates.
 */
package com.norvirex.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.attrs.AppConstants;
import app.database.BallStatisticsDbHelper;
import app.ui.PrefsManager;

import com.google.gson.JsonObject;
import com.norvirex.streaming.data.BallStatisticsVideo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendStandIn;
import standin.S3Server;

@RunWith(RobolectricTestRunner.class)
public class StreamingClipsTest {
    private static BackendStandIn backend;
    private static S3Server s3;

    @BeforeClass
    public static void startServers() throws Exception {
        backend = BackendStandIn.start(0);
        s3 = S3Server.start(0);
    }

    @AfterClass
    public static void stopServers() {
        backend.stop();
        s3.stop();
    }

    /**
     * Only matchId is overridden; every other extra comes from houseChannelIntent.
     */
    static StreamingActivity open(int matchId, String rtmpUrl) {
        Intent intent = StreamingActivityTest.houseChannelIntent(rtmpUrl);
        intent.putExtra("matchId", matchId);
        return Robolectric.buildActivity(StreamingActivity.class, intent).setup().get();
    }

    /** Lets the main looper's clock run on (posted delays) until the condition holds. */
    static void runUntil(Callable<Boolean> condition) throws Exception {
        // At most 400 rounds of 50 ms looper time plus a 20 ms real sleep: 20 s simulated and at
        // least 8 s of wall time. The final assert then fails if the condition still does not
        // hold.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    public void scorerBallCommandsRecordClipsAndTheBoundaryIsUploadedStoredAndSynced() throws Exception {
        // Ids fall in 800000..899998.
        int matchId = 800000 + (int) (Math.random() * 99999);
        String topic = "matchvideo-" + matchId;
        MqttClient scorer = new MqttClient(NorviRexStreaming.DEFAULT_MQTT_URL, MqttClient.generateClientId(), new MemoryPersistence());
        scorer.connect();
        try {
            // Retained, so the screen gets the first command as soon as it subscribes.
            scorer.publish(topic, "{\"command\":\"START_BALL\"}".getBytes(StandardCharsets.UTF_8), 1, true);
            StreamingActivity activity = open(matchId, "rtmp://127.0.0.1:1/live/key");
            runUntil(() -> activity.rtmpCamera.isRecording());
            assertEquals(activity.getString(R.string.stop), activity.btnRecord.getText().toString());
            // The path is taken now because each START_BALL starts a new recording with its own
            // file.
            File dotClip = new File(activity.rtmpCamera.getRecordPath());
            assertTrue(dotClip.exists());
            // A dot ball: its clip is dropped.
            scorer.publish(topic, ("{\"command\":\"END_BALL\",\"match_id\":" + matchId + ",\"inning\":1,\"current_inning\":1,"
                    + "\"ball_name\":\"2.2\",\"runs\":0,\"teamId_A\":5,\"teamId_B\":6}").getBytes(StandardCharsets.UTF_8), 1, false);
            // END_BALL with zero runs stops the recording, and the clip file is gone.
            runUntil(() -> !activity.rtmpCamera.isRecording());
            assertFalse(dotClip.exists());

            // Not retained: the screen is already subscribed, and the retained START_BALL stays on
            // the broker until finally clears it.
            scorer.publish(topic, "{\"command\":\"START_BALL\"}".getBytes(StandardCharsets.UTF_8), 1, false);
            runUntil(() -> activity.rtmpCamera.isRecording());
            File fourClip = new File(activity.rtmpCamera.getRecordPath());
            // A four: its clip goes to S3 with the backend's credentials, the ball to the database and to the backend.
            scorer.publish(topic, ("{\"command\":\"END_BALL\",\"match_id\":" + matchId + ",\"inning\":1,\"current_inning\":1,"
                    + "\"ball_name\":\"2.3\",\"runs\":4,\"is_four\":1,\"bowler_id\":77,\"teamId_A\":5,\"teamId_B\":6}").getBytes(StandardCharsets.UTF_8), 1, false);
            // The four's clip file disappearing is what the test waits on before checking S3.
            runUntil(() -> !fourClip.exists());
            // The object key is <matchId>/<clip file name> in the sample-video-analysis bucket.
            assertNotNull(s3.getObject("sample-video-analysis", matchId + "/" + fourClip.getName()));
            List<BallStatisticsVideo> stored = new BallStatisticsDbHelper(RuntimeEnvironment.getApplication()).getBallVideos(matchId);
            // Only the four is stored; the dot ball left no row.
            assertEquals(1, stored.size());
            assertEquals("2.3", stored.get(0).getBallName());
            // The sync is waited for on its own, because it can arrive after the upload.
            runUntil(() -> lastSync(matchId) != null);
            JsonObject sync = lastSync(matchId);
            // teamId_A and the runs come from the four's END_BALL command.
            assertEquals(5, sync.get("teamId_A").getAsInt());
            assertEquals(4, sync.getAsJsonArray("ball_videos").get(0).getAsJsonObject().get("runs").getAsInt());
            // Once the clip is handled, the button reads Record again.
            assertEquals(activity.getString(R.string.record), activity.btnRecord.getText().toString());
        } finally {
            // An empty retained payload removes the retained START_BALL from the topic.
            scorer.publish(topic, new byte[0], 1, true);
            scorer.disconnect();
            scorer.close();
        }
    }

    /**
     * Scans received from newest to oldest while holding the backend's monitor, so it returns the
     * most recent sync for the match, or null if there is none.
     */
    static JsonObject lastSync(int matchId) {
        synchronized (backend) {
            for (int i = backend.received.size() - 1; i >= 0; i--) {
                JsonObject o = backend.received.get(i);
                if ("scoring/sync-video-analysis-data".equals(o.get("path").getAsString()) && o.get("match_id").getAsInt() == matchId)
                    return o;
            }
        }
        return null;
    }

    @Test
    public void theWholeMatchIsRecordedOnTheDeviceWhenSaveInLocalIsSet() throws Exception {
        int matchId = 4200;
        // The preference key carries the match id, so the full-match recording is switched on for
        // match 4200 only.
        PrefsManager.open(RuntimeEnvironment.getApplication(), AppConstants.PREFS_NAME).putBoolean("pref_key_save_in_local-" + matchId, true);
        try (ServerSocket ingest = new ServerSocket(0)) {
            StreamingActivity activity = open(matchId, "rtmp://127.0.0.1:" + ingest.getLocalPort() + "/live/key");
            activity.btnPublish.performClick();
            ingest.accept().close();
            // No scorer command is sent, so the recording that starts after the stream connects is
            // the full-match one.
            runUntil(() -> activity.rtmpCamera.isRecording());
            File video = new File(activity.rtmpCamera.getRecordPath());
            assertTrue(video.exists());
            // The file name ends in -M_ID-4200.mp4, which ties the recording to the match id.
            assertTrue(video.getName().startsWith("full-video-") && video.getName().endsWith("-M_ID-4200.mp4"));
        }
    }
}
