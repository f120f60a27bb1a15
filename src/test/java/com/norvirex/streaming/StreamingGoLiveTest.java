/*
 * Checks how StreamingActivity reports the state of a YouTube live stream. Each test creates a
 * stream on the YoutubeServer over HTTPS with post, sets that stream's status and health, and
 * opens the activity bound to it. It then waits for the live label or the poor-connection warning.
 * Conscrypt is off, so the connections use the JDK's own TLS provider. Both servers are started
 * once per class and stopped after it.
 */
package com.norvirex.streaming;

import static com.norvirex.streaming.StreamingActivityTest.houseChannelIntent;
import static com.norvirex.streaming.StreamingActivityTest.idleUntil;
import static com.norvirex.streaming.StreamingEndTest.post;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;


import org.robolectric.shadows.ShadowDialog;


import android.content.Intent;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.attrs.AppConstants;
import app.ui.PrefsManager;
import standin.BackendStandIn;
import standin.YoutubeServer;

/** The YouTube go-live checks against the stand-ins (https with the JDK's TLS, which the stand-in speaks; run in a JVM of their own, see pom.xml). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StreamingGoLiveTest {
    /**
     * Serves the liveStreams endpoint that creates streams and lets tests set each stream's status
     * and health.
     */
    static YoutubeServer youtube;
    static BackendStandIn backend;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Opened with the key store stubs/standin.p12 so it can answer over HTTPS.
        youtube = YoutubeServer.startGoogleapis("stubs/standin.p12");
        backend = BackendStandIn.start(0);
    }

    @AfterClass
    public static void stopStandIns() {
        youtube.stop();
        backend.stop();
    }

    /**
     * Creates a stream, forces its status and health, and returns a running activity on channel 1
     * that is bound to the stream through extra_stream_id.
     */
    StreamingActivity openOnYoutube(String streamStatus, String health) throws Exception {
        PrefsManager.open(RuntimeEnvironment.getApplication(), AppConstants.PREFS_NAME).putInt("pref_key_channel_number", 1);
        CreateStreamOwnChannelActivity.authToken = "yt-token";
        // The stream id is the top-level id of the reply; the bearer value carries the same token
        // that is set on CreateStreamOwnChannelActivity.
        String streamId = post(youtube.url() + "liveStreams?part=snippet,cdn", "Bearer yt-token",
                "{\"snippet\":{\"title\":\"Final\"},\"cdn\":{\"resolution\":\"720p\"}}").get("id").getAsString();
        // The status is set before the activity is built, so the activity's first query already
        // sees it.
        youtube.setStreamStatus(streamId, streamStatus, health);
        Intent intent = houseChannelIntent("rtmp://127.0.0.1:1/live/key");
        intent.putExtra("extra_stream_id", streamId);
        return Robolectric.buildActivity(StreamingActivity.class, intent).setup().get();
    }

    @Test
    public void youtubeActiveStreamShowsLive() throws Exception {
        StreamingActivity activity = openOnYoutube("active", "good");
        // Compares against the tab_live resource, so the check follows the app's own text rather
        // than a fixed string.
        idleUntil(() -> activity.getString(R.string.tab_live).equals(activity.liveIndicatorText.getText().toString()));
        // With good health the warning stays hidden.
        assertEquals(View.GONE, activity.tvPoorConnection.getVisibility());
    }

    @Test
    public void youtubeBadHealthWarnsOfPoorConnection() throws Exception {
        StreamingActivity activity = openOnYoutube("active", "bad");
        idleUntil(() -> activity.tvPoorConnection.getVisibility() == View.VISIBLE);
        // Bad health gives the poor_connection text; noData gives no_data_send in the same view.
        assertEquals(activity.getString(R.string.poor_connection), activity.tvPoorConnection.getText().toString());
    }

    @Test
    public void youtubeNoDataWarnsThatNothingArrives() throws Exception {
        StreamingActivity activity = openOnYoutube("active", "noData");
        idleUntil(() -> activity.tvPoorConnection.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_data_send), activity.tvPoorConnection.getText().toString());
    }

    /** Confirms the end-stream question the end control asks. */
    static void endStream(StreamingActivity activity) {
        activity.btnEnd.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

}
