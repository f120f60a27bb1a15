/*
 * Drives StreamingActivity under Robolectric to check what happens when a stream ends. A confirmed
 * end on channel 1 finishes with RESULT_OK and a video id. A confirmed end on the house channel
 * marks the broadcast complete at the BackendStandIn server. A retained match result on the ticker
 * topic finishes an unofficial match but not an official one. The channel is chosen by writing
 * pref_key_channel_number before the activity is built, so every opening helper writes it first.
 * One backend serves all tests in the class, and the MQTT tests clear their retained message in
 * finally.
 */
package com.norvirex.streaming;

import static com.norvirex.streaming.StreamingActivityTest.houseChannelIntent;
import static com.norvirex.streaming.StreamingActivityTest.idleUntil;
import static com.norvirex.streaming.StreamingActivityTest.clearRetained;
import static com.norvirex.streaming.StreamingActivityTest.publishRetained;
import static com.norvirex.streaming.StreamingActivityTest.ticker;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import android.content.Intent;
import android.view.View;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import app.attrs.AppConstants;
import app.ui.PrefsManager;
import standin.BackendStandIn;

/** The end of the stream on each channel and the end-of-match rule of unofficial matches, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StreamingEndTest {
    /**
     * Shared by every test: helpers add matches and plans to it, and the house-channel test reads
     * back the broadcasts it stored.
     */
    static BackendStandIn backend;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Started once for the class, so matches added by one test stay present for the others;
        // the tests use distinct match ids to keep them apart.
        backend = BackendStandIn.start(0);
    }

    @AfterClass
    public static void stopStandIns() {
        backend.stop();
    }

    /** POSTs a JSON body to a stand-in and returns its answer. */
    static JsonObject post(String url, String authorization, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // setDoOutput must be true before getOutputStream, otherwise HttpURLConnection refuses to
        // write a request body.
        connection.setDoOutput(true);
        // The header value is passed through unchanged, so callers give the full value, e.g. a
        // bare token-1 for the backend or Bearer yt-token for the YouTube server.
        connection.setRequestProperty("Authorization", authorization);
        connection.setRequestProperty("Content-Type", "application/json");
        // try-with-resources closes the stream, so the whole body is sent before the response is
        // read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException on an error status, so a failing call fails the
        // test instead of yielding an error body; the reply must be a JSON object or
        // getAsJsonObject throws.
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Sets the static auth token before the build, so it is already in place when setup() runs the
     * activity's lifecycle.
     */
    StreamingActivity openOnYoutube() {
        PrefsManager.open(RuntimeEnvironment.getApplication(), AppConstants.PREFS_NAME).putInt("pref_key_channel_number", 1);
        CreateStreamOwnChannelActivity.authToken = "yt-token";
        Intent intent = houseChannelIntent("rtmp://127.0.0.1:1/live/key");
        // setup() runs create, start and resume, so whatever the activity begins on start is
        // already under way when it is returned.
        return Robolectric.buildActivity(StreamingActivity.class, intent).setup().get();
    }

    /** Confirms the end-stream question the end control asks. */
    static void endStream(StreamingActivity activity) {
        // The click opens an AlertDialog; ShadowDialog.getLatestDialog returns that dialog, and
        // pressing its positive button is what ends the stream.
        activity.btnEnd.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void endOnYoutubeReturnsTheVideoAsMatchEnd() throws Exception {
        StreamingActivity activity = openOnYoutube();
        endStream(activity);
        // Ending completes after the click returns, so the test idles through idleUntil until
        // finish() has been called before it reads the result.
        idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("vid-1", result.getStringExtra("extra_video_id"));
        // The default of false means a missing extra fails the assertion rather than passing it.
        assertTrue(result.getBooleanExtra("extra_is_match_end", false));
    }

    @Test
    public void endOnHouseChannelCompletesTheBroadcastAtTheBackend() throws Exception {
        int matchId = 4711;
        // The match is registered and a broadcast is created for it over HTTP; the video_id and
        // stream_id of the reply's data object are then handed to the activity as extras.
        backend.addMatch(matchId, "Lions", "Tigers", "T20", "20");
        JsonObject broadcast = post(backend.url() + "youtube/add-live-broadcast", "token-1",
                "{\"match_id\":" + matchId + ",\"title\":\"Final\",\"format\":\"720p\"}").getAsJsonObject("data");

        // Channel 0 selects the house-channel path.
        PrefsManager.open(RuntimeEnvironment.getApplication(), AppConstants.PREFS_NAME).putInt("pref_key_channel_number", 0);
        Intent intent = houseChannelIntent("rtmp://127.0.0.1:1/live/key");
        intent.putExtra("matchId", matchId);
        intent.putExtra("extra_video_id", broadcast.get("video_id").getAsString());
        intent.putExtra("extra_stream_id", broadcast.get("stream_id").getAsString());
        StreamingActivity activity = Robolectric.buildActivity(StreamingActivity.class, intent).setup().get();
        endStream(activity);
        idleUntil(activity::isFinishing);
        // broadcasts(matchId) lists what the backend stored for this match; index 0 is the one
        // created above, and its status must read complete after the end.
        assertEquals("complete", backend.broadcasts(matchId).get(0).getAsJsonObject().get("status").getAsString());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("extra_is_match_end", false));
    }

    /** Opens an unofficial (plan-bought) or official match on the house channel with a match result on the ticker. */
    StreamingActivity openWithMatchResult(int matchId, int isOfficial) throws Exception {
        PrefsManager.open(RuntimeEnvironment.getApplication(), AppConstants.PREFS_NAME).putInt("pref_key_channel_number", 0);
        backend.addMatch(matchId, "Lions", "Tigers", "T20", "20");
        // Ties plan transaction 88 to the match; the same id goes into extra_transaction_id, so
        // the activity and the backend refer to one plan.
        backend.addPlan(matchId, 88, 2);
        Intent intent = houseChannelIntent("rtmp://127.0.0.1:1/live/key");
        intent.putExtra("matchId", matchId);
        // An int flag: the two tests pass 0 for unofficial and 1 for official.
        intent.putExtra("extra_is_official", isOfficial);
        intent.putExtra("extra_transaction_id", 88);
        return Robolectric.buildActivity(StreamingActivity.class, intent).setup().get();
    }

    @Test
    public void unofficialMatchEndsItsPlanAtTheMatchResult() throws Exception {
        // (int) (Math.random() * 99999) lies in 0..99998, so the id falls in 800000..899998, which
        // keeps this run's retained topic apart from other runs.
        int matchId = 800000 + (int) (Math.random() * 99999);
        // Published as a retained message before the activity opens, so the result is delivered as
        // soon as the activity subscribes to tickerscore-<id>.
        MqttClient scorer = publishRetained("tickerscore-" + matchId, ticker("Lions won by 5 runs"));
        try {
            StreamingActivity activity = openWithMatchResult(matchId, 0);
            // An unofficial match that reaches its result finishes the activity by itself, with no
            // end click.
            idleUntil(activity::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        } finally {
            // Clearing the retained message in finally stops it from reaching later subscribers to
            // the same topic, even when an assertion fails.
            clearRetained(scorer, "tickerscore-" + matchId);
        }
    }

    @Test
    public void officialMatchKeepsStreamingAtTheMatchResult() throws Exception {
        int matchId = 800000 + (int) (Math.random() * 99999);
        MqttClient scorer = publishRetained("tickerscore-" + matchId, ticker("Lions won by 5 runs"));
        try {
            StreamingActivity activity = openWithMatchResult(matchId, 1);
            // A title of Lions shows the ticker was received and applied, so the check that
            // follows cannot run before the result had a chance to end the stream.
            idleUntil(() -> "Lions".equals(activity.tvTitle.getText().toString()));
            assertFalse(activity.isFinishing());
        } finally {
            clearRetained(scorer, "tickerscore-" + matchId);
        }
    }
}
