/*
 * Drives the Facebook stream-setup screen end to end under Robolectric against a local Graph
 * server that each test starts fresh, so logins, page lists and live videos are real HTTP answers.
 * The static helpers chain together: login taps the button and waits for the token, streamTo opens
 * the pages dialog and picks an entry, and pickFormat chooses 720p and returns the intent of the
 * screen that was launched. Graph answers arrive on other threads, so every wait pumps the main
 * looper until a condition holds. The shared AccessToken and AppConstants.STREAMING_TYPE are
 * static, so they are reset before and after each test.
 */
package com.norvirex.streaming;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.norvirex.norvirex.model.MobileStreamTheme;
import com.norvirex.streaming.model.FacebookPage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.attrs.AppConstants;
import app.attrs.FormatSelectionDialog;
import app.ui.PrefsManager;
import standin.BackendStandIn;
import standin.GraphServer;

@RunWith(RobolectricTestRunner.class)
public class CreateStreamWithFBActivityTest {
    /**
     * Granting these three up front lets a flow skip the runtime permission prompt; the web-ticker
     * test grants them late to exercise that prompt.
     */
    static final String[] STREAM_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.INTERNET};
    GraphServer graph;

    @BeforeClass
    public static void backend() throws Exception {
        // Starts the backend once, on a free port, unless one is already running in this JVM.
        if (BackendStandIn.current() == null) BackendStandIn.start(0);
    }

    @Before
    public void startGraph() throws Exception {
        // Port 0 picks a free port, and each test gets its own Graph server with no pages or
        // videos left over from an earlier test.
        graph = GraphServer.start(0);
        // The server's address is published through the facebook.graph.url system property before
        // any activity is built.
        System.setProperty("facebook.graph.url", graph.url());
        // Clears any token a previous test left, so every test starts logged out unless it sets a
        // token itself.
        AccessToken.setCurrentAccessToken(null);
        // STREAMING_TYPE is a static that one test sets to 2, so it is put back to 1 before every
        // test.
        AppConstants.STREAMING_TYPE = 1;
    }

    @After
    public void stopGraph() {
        // Clears the token again and stops this test's server, so nothing from this test reaches
        // the next one.
        AccessToken.setCurrentAccessToken(null);
        graph.stop();
    }

    /** Runs the main looper until the condition holds (Graph answers come on other threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idle plus a 20 ms sleep gives roughly 10 s of waiting before the
        // test fails. The looper is idled before each check so posted callbacks run first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    static Intent launch() {
        // Builds the same launch intent for every test: match 7, user 3, the official flag,
        // transaction 11 and inning 1.
        return new Intent(RuntimeEnvironment.getApplication(), CreateStreamWithFBActivity.class)
                .putExtra("matchId", 7).putExtra("userId", 3).putExtra("userName", "Sam")
                .putExtra("accessToken", "token").putExtra("udid", "device-1")
                .putExtra("matchName", "Lions v Tigers").putExtra("matchDesc", "Final")
                .putExtra("extra_is_official", 1).putExtra("extra_transaction_id", 11).putExtra("current_inning", 1);
    }

    static Fragment dialog(CreateStreamWithFBActivity activity) {
        // The format, pages and channel dialogs all use the tag "fragment_alert", so callers tell
        // them apart with instanceof.
        return activity.getSupportFragmentManager().findFragmentByTag("fragment_alert");
    }

    /** Picks 720p in the format dialog and confirms it; returns the screen that was started. */
    static Intent pickFormat(CreateStreamWithFBActivity activity) throws InterruptedException {
        // Waits for the view as well as the fragment, because the radio button and confirm button
        // only exist once the view is inflated.
        waitFor(() -> dialog(activity) instanceof FormatSelectionDialog && dialog(activity).getView() != null);
        View view = dialog(activity).getView();
        ((RadioButton) view.findViewById(R.id.radio720)).setChecked(true);
        view.findViewById(R.id.btnPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stream screen is started for a result. Taking the next started intent removes it, so
        // a second call returns the second stream's intent.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    static void login(CreateStreamWithFBActivity activity) throws InterruptedException {
        View loginButton = activity.findViewById(R.id.loginButton);
        loginButton.performClick();
        // A hidden login button is the sign that the login finished. The message and an active
        // token confirm it.
        waitFor(() -> loginButton.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvMessage).getVisibility());
        assertTrue(AccessToken.isCurrentAccessTokenActive());
    }

    /** Start, then the given entry of the pages dialog (0 the profile, 1 the page) and 720p; returns the stream screen's intent. */
    static Intent streamTo(CreateStreamWithFBActivity activity, int position) throws InterruptedException {
        activity.findViewById(R.id.btnStart).performClick();
        waitFor(() -> dialog(activity) instanceof FacebookPageFilterDialog && dialog(activity).getView() != null);
        View pages = dialog(activity).getView();
        RecyclerView list = pages.findViewById(R.id.rvPages);
        // The user's own profile is always the first entry, followed by each page the Graph server
        // holds; these tests add exactly one page.
        assertEquals(2, list.getAdapter().getItemCount());   // the profile, then the page
        ((app.attrs.FacebookPageAdapter) list.getAdapter()).toggleSelection(position);
        pages.findViewById(R.id.btnConfirm).performClick();
        return pickFormat(activity);
    }

    @Test
    public void logsInPicksAPageAndStreamsToItsLiveVideo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before launch, so Start goes straight to the pages dialog with
        // no permission prompt.
        shadowOf(app).grantPermissions(STREAM_PERMISSIONS);
        String pageId = graph.addPage("Lions Cricket Club");
        CreateStreamWithFBActivity activity = Robolectric.buildActivity(CreateStreamWithFBActivity.class, launch()).setup().get();

        login(activity);
        Intent stream = streamTo(activity, 1);
        assertEquals(StreamingActivity.class.getName(), stream.getComponent().getClassName());
        String videoId = stream.getStringExtra("extra_video_id");
        // The Graph server records which id each live video was created under and its status. Here
        // the video must belong to the page and already be LIVE.
        assertEquals(pageId, graph.getVideoOwner(videoId));
        assertEquals("LIVE", graph.getVideoStatus(videoId));
        // The RTMPS address points at the local server's host with whatever port it was given.
        assertTrue(stream.getStringExtra("rtmpUrl").startsWith("rtmps://127.0.0.1:"));
        assertEquals("720p", stream.getStringExtra("extra_stream_resolution"));
        FacebookPage page = stream.getParcelableExtra("extra_facebook_page");
        assertEquals(pageId, page.getId());
    }

    /** A page stream, then the profile: the stream screen gets no page and sees the profile's video live. */
    @Test
    public void profileStreamAfterAPageStreamGoesLiveWithoutThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(STREAM_PERMISSIONS);
        graph.addPage("Lions Cricket Club");
        CreateStreamWithFBActivity activity = Robolectric.buildActivity(CreateStreamWithFBActivity.class, launch()).setup().get();
        login(activity);
        // The first stream, to the page, runs on the same activity, so the second stream shows
        // whether the page choice carries over.
        streamTo(activity, 1);
        Intent stream = streamTo(activity, 0);
        assertNull(stream.getParcelableExtra("extra_facebook_page"));

        // Gives the profile's video a 2500 bitrate on the Graph server and stores channel 2 before
        // the stream screen is built from the received intent.
        graph.setVideoBitrate(stream.getStringExtra("extra_video_id"), 2500);
        PrefsManager.open(app, AppConstants.PREFS_NAME).putInt("pref_key_channel_number", 2);
        org.robolectric.android.controller.ActivityController<StreamingActivity> screen = Robolectric.buildActivity(StreamingActivity.class, stream).setup();
        StreamingActivity streaming = screen.get();
        // Passes once the live indicator shows the live tab's text, waiting up to the usual 10 s.
        waitFor(() -> streaming.getString(R.string.tab_live).equals(streaming.liveIndicatorText.getText().toString()));
        screen.pause().stop().destroy(); // its score receiver goes, as when the screen closes
    }

    /**
     * No pages: the live video goes on the profile. The permissions are asked for first and the
     * flow goes on once they are granted; streaming type 2 opens the web-ticker screen.
     */
    @Test
    public void profileStreamGoesOnAfterThePermissionGrantToTheWebTickerScreen() throws Exception {
        // This value is put back to 1 by startGraph before the next test.
        AppConstants.STREAMING_TYPE = 2;
        // The theme is parsed from JSON holding only a url, and the last assertion checks that
        // this url reaches the ticker screen unchanged.
        MobileStreamTheme theme = new Gson().fromJson("{\"url\":\"http://127.0.0.1:9/ticker\"}", MobileStreamTheme.class);
        CreateStreamWithFBActivity activity = Robolectric.buildActivity(CreateStreamWithFBActivity.class,
                launch().putExtra("extra_mobile_stream_theme", theme)).setup().get();

        login(activity);
        // No page was added and no permissions were granted, so Continue leads to a plain dialog
        // asking for access rather than the pages dialog.
        activity.findViewById(R.id.btnContinue).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnAction) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAction).performClick();
        // Tapping the dialog's action requests the permissions with request code 6. No format
        // dialog may appear until they are granted.
        assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(dialog(activity));

        // Robolectric does not answer permission requests itself, so the grant is applied to the
        // app and the result is delivered by hand with the same code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STREAM_PERMISSIONS);
        activity.onRequestPermissionsResult(6, STREAM_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Intent stream = pickFormat(activity);
        assertEquals(StreamingWebTickerActivity.class.getName(), stream.getComponent().getClassName());
        // With no page chosen, the video is created under the logged-in user's own Graph id.
        assertEquals(graph.getUserId(), graph.getVideoOwner(stream.getStringExtra("extra_video_id")));
        assertNull(stream.getParcelableExtra("extra_facebook_page"));
        assertEquals("http://127.0.0.1:9/ticker", ((MobileStreamTheme) stream.getParcelableExtra("extra_mobile_stream_theme")).getUrl());
    }

    /** A closed screen no longer follows the login: a later logout leaves it alone. */
    @Test
    public void aClosedScreenIgnoresALaterLogout() {
        // A token that exists before launch means the screen starts as logged in.
        AccessToken.setCurrentAccessToken(new AccessToken("token", "app", graph.getUserId(), null, null, null, null, null, null, null));
        org.robolectric.android.controller.ActivityController<CreateStreamWithFBActivity> screen =
                Robolectric.buildActivity(CreateStreamWithFBActivity.class, launch()).setup();
        // The activity is fully torn down before the token is cleared, so the logout happens after
        // the screen is gone.
        screen.pause().stop().destroy();

        AccessToken.setCurrentAccessToken(null);
        // The destroyed screen was never asked to finish by the later logout.
        assertFalse(screen.get().isFinishing());
    }

    /** The channel dialog's pick reaches this screen: "your channel" opens the own-channel screen. */
    @Test
    public void channelDialogPickOpensTheOwnChannelScreen() throws Exception {
        CreateStreamWithFBActivity activity = Robolectric.buildActivity(CreateStreamWithFBActivity.class, launch()).setup().get();
        activity.findViewById(R.id.tvChangeChannel).performClick();
        waitFor(() -> dialog(activity) instanceof FilterDialogFragment && dialog(activity).getView() != null);
        View channels = dialog(activity).getView();
        // Taps row 1 of the channel list by its title view, using the touch helper from the
        // own-channel test.
        CreateStreamOwnChannelActivityTest.tap(channels.findViewById(R.id.recyclerFilter), 1, R.id.txt_filter_title);
        channels.findViewById(R.id.btnApply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Applying the pick starts the own-channel screen, finishes this one and stores channel 1
        // in the shared preferences.
        assertEquals(CreateStreamOwnChannelActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(1, PrefsManager.open(activity, AppConstants.PREFS_NAME).getInt("pref_key_channel_number"));
    }

    /** A token Graph refuses: the pages can't be read, the user is told, logged out and the screen closes. */
    @Test
    public void refusedTokenLogsOutAndCloses() throws Exception {
        // The Graph server refuses the token "revoked", so the pages request fails.
        AccessToken.setCurrentAccessToken(new AccessToken("revoked", "app", graph.getUserId(), null, null, null, null, null, null, null));
        // Channel 2 is stored first, so the final assertion shows the failure resets it to 0.
        PrefsManager.open(RuntimeEnvironment.getApplication(), AppConstants.PREFS_NAME).putInt("pref_key_channel_number", 2);
        CreateStreamWithFBActivity activity = Robolectric.buildActivity(CreateStreamWithFBActivity.class, launch()).setup().get();
        // The login button is hidden at launch because a token already exists.
        assertEquals(View.GONE, activity.findViewById(R.id.loginButton).getVisibility());

        activity.findViewById(R.id.btnStart).performClick();
        // The screen finishing is the end of the failure path. The toast, the cleared token and
        // the reset channel are checked after it.
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.error_fb_login_errror), ShadowToast.getTextOfLatestToast());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(0, PrefsManager.open(activity, AppConstants.PREFS_NAME).getInt("pref_key_channel_number"));
    }
}
