/*
 * Tests StreamingLandingActivity. Each of the three channel cards must start its setup screen with
 * the match extras passed on, store its channel number and finish the landing screen. The help
 * panel must be filled from the backend's help details, must cope with a missing video entry and
 * must stay hidden when the request fails. The backend's helpDetails object is swapped per test
 * and put back before each one, so a change made by one test does not reach the next.
 */
package com.norvirex.streaming;

import static com.norvirex.streaming.SplashActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.attrs.AppConstants;
import app.ui.PrefsManager;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class StreamingLandingActivityTest {

    static BackendStandIn backend;
    /**
     * The help details as the backend first held them, kept so that resetBackend can restore them.
     */
    static JsonObject help;

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.start();
        backend = BackendStandIn.current();
        help = backend.helpDetails;
    }

    @Before
    public void resetBackend() {
        // Restores the reference, not a copy, so tests must replace helpDetails rather than edit
        // the object in place; this is why the no-video test edits a deepCopy.
        backend.helpDetails = help;
    }

    static StreamingLandingActivity launch() {
        // The intent carries the values each card must forward: match 2923574, token-1, phone-9
        // and extra_is_official 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamingLandingActivity.class)
                .putExtra("matchId", 2923574).putExtra("accessToken", "token-1").putExtra("udid", "phone-9")
                .putExtra("extra_is_official", 0);
        return Robolectric.buildActivity(StreamingLandingActivity.class, intent).setup().get();
    }

    @Test
    public void eachCardOpensItsScreenWithTheExtrasAndItsChannel() {
        PrefsManager prefs = PrefsManager.open(RuntimeEnvironment.getApplication(), AppConstants.PREFS_NAME);
        // Each row holds a card view id, the expected screen class and the expected channel
        // number: house channel 0, own channel 1, Facebook 2.
        Object[][] cards = {
                {R.id.cardNorviRexChannel, CreateStreamCHChannelActivity.class, 0},
                {R.id.cardOwnChannel, CreateStreamOwnChannelActivity.class, 1},
                {R.id.cardFacebook, CreateStreamWithFBActivity.class, 2}};
        for (Object[] card : cards) {
            // A fresh landing activity per card, because each click finishes the one it was made
            // on.
            StreamingLandingActivity landing = launch();
            landing.findViewById((int) card[0]).performClick();

            // getNextStartedActivity removes the intent it returns, so each round sees only the
            // intent its own card started.
            Intent next = shadowOf(landing).getNextStartedActivity();
            assertEquals(((Class<?>) card[1]).getName(), next.getComponent().getClassName());
            assertEquals(2923574, next.getIntExtra("matchId", 0));
            assertEquals("token-1", next.getStringExtra("accessToken"));
            assertEquals("phone-9", next.getStringExtra("udid"));
            assertEquals(0, next.getIntExtra("extra_is_official", -1));
            // The click stores the channel number under pref_key_channel_number, the key the
            // streaming screen is opened with in the other tests.
            assertEquals(card[2], prefs.getInt("pref_key_channel_number"));
            assertEquals(true, landing.isFinishing());
        }
    }

    @Test
    public void helpPanelIsFilledFromTheBackend() throws Exception {
        StreamingLandingActivity landing = launch();
        // The panel becomes visible only after the help reply arrives, so the test waits for it
        // with waitUntil.
        waitUntil(() -> landing.binding.layoutHelp.getVisibility() == View.VISIBLE);

        assertEquals("How to live stream your match", landing.binding.tvHelpTitle.getText().toString());
        assertEquals("Pick where to stream, set up the camera and go live.", landing.binding.tvHelpDescription.getText().toString());
        assertEquals("Download guide", landing.binding.btnDownloadPdf.getText().toString());
        assertEquals("Watch video", landing.binding.btnWatchVideo.getText().toString());

        landing.binding.btnWatchVideo.performClick();
        // Watch video opens a vnd.youtube: URI built from the video id in the help details.
        assertEquals("vnd.youtube:dQw4w9WgXcQ", shadowOf(landing).getNextStartedActivity().getDataString());
    }

    @Test
    public void helpWithoutAVideoEntryStillFillsThePanel() throws Exception {
        // deepCopy leaves the saved help object untouched for the other tests.
        JsonObject noVideo = help.deepCopy();
        noVideo.remove("watch_video");
        backend.helpDetails = noVideo;
        StreamingLandingActivity landing = launch();
        waitUntil(() -> landing.binding.layoutHelp.getVisibility() == View.VISIBLE);

        assertEquals("Download guide", landing.binding.btnDownloadPdf.getText().toString());
        // Without watch_video the button text is empty, while the rest of the panel is still
        // filled and shown.
        assertEquals("", landing.binding.btnWatchVideo.getText().toString());
    }

    @Test
    public void helpPanelIsHiddenOnAnError() throws Exception {
        // A null helpDetails makes the help request fail; the test waits for the error log line
        // because the panel shows no change to wait on.
        backend.helpDetails = null;
        StreamingLandingActivity landing = launch();
        waitUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("get_help_section_detail err")));

        assertEquals(View.GONE, landing.binding.layoutHelp.getVisibility());
    }
}
