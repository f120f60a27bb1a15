/*
 * Drives the own-channel stream screen under Robolectric against a YouTube-like server started
 * fresh for each test and reached through the youtube.api.url system property. Each test signs in
 * through the Google sign-in screen the activity starts, feeding that screen's result back by
 * hand. It then works the two tabs of the activity's pager: saved streams in tab 0 and upcoming
 * ones in tab 1. Static fields of the activity and of AppConstants are reset in setUp because they
 * outlive each activity. Waiting relies on waitFor from the Facebook screen's test.
 */
package com.norvirex.streaming;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.attrs.AppConstants;
import app.attrs.FormatSelectionDialog;
import app.ui.PrefsManager;
import standin.YoutubeServer;

import static com.norvirex.streaming.CreateStreamWithFBActivityTest.waitFor;

@RunWith(RobolectricTestRunner.class)
public class CreateStreamOwnChannelActivityTest {
    YoutubeServer youtube;

    @Before
    public void setUp() throws Exception {
        // The server is started with port 0, so its real address is read back through url() and
        // handed to the app in the property set next.
        youtube = YoutubeServer.start(0);
        System.setProperty("youtube.api.url", youtube.url());
        // authToken is static, so it is cleared to make each test's waits on it see only that
        // test's sign-in.
        CreateStreamOwnChannelActivity.authToken = null;
        AppConstants.STREAMING_TYPE = 1;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.INTERNET);
    }

    @After
    public void tearDown() {
        youtube.stop();
    }

    static Intent launch() {
        return new Intent(RuntimeEnvironment.getApplication(), CreateStreamOwnChannelActivity.class)
                .putExtra("matchId", 7).putExtra("userName", "Sam").putExtra("accessToken", "token")
                .putExtra("udid", "device-1").putExtra("matchName", "Lions v Tigers").putExtra("matchDesc", "Final")
                .putExtra("extra_is_official", 1).putExtra("current_inning", 1);
    }

    /** Opens the screen and signs in on the sign-in screen it starts, with the device's Google account. */
    static CreateStreamOwnChannelActivity openSignedIn() throws Exception {
        // The Google account must be on the shadow AccountManager before the activity is built.
        // The sign-in screen's result depends on it, as the no-account test shows.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("sam@example.com", "com.google"));
        CreateStreamOwnChannelActivity activity = Robolectric.buildActivity(CreateStreamOwnChannelActivity.class, launch()).setup().get();
        // Both pager fragments must exist before signing in, because the next wait reads tab 0's
        // view.
        waitFor(() -> activity.pagerAdapter.getFragment(0) != null && activity.pagerAdapter.getFragment(1) != null);
        signIn(activity);
        // Sign-in counts as done only once the token is set and tab 0 has hidden its progress bar.
        waitFor(() -> CreateStreamOwnChannelActivity.authToken != null && tab(activity, 0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    static ShadowActivity.IntentForResult signIn(CreateStreamOwnChannelActivity activity) {
        // Takes the activity's pending sign-in request off the queue, and the assertion fails
        // unless it targets the sign-in hub.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), started.intent.getComponent().getClassName());
        // The hub is only created, which sets its result. That result code and intent are then
        // delivered to the activity as if the hub had finished.
        ActivityController<SignInHubActivity> hub = Robolectric.buildActivity(SignInHubActivity.class, started.intent).create();
        shadowOf(activity).receiveResult(started.intent, shadowOf(hub.get()).getResultCode(), shadowOf(hub.get()).getResultIntent());
        return started;
    }

    static View tab(CreateStreamOwnChannelActivity activity, int position) {
        return activity.pagerAdapter.getFragment(position).getView();
    }

    static RecyclerView list(CreateStreamOwnChannelActivity activity, int position) {
        return tab(activity, position).findViewById(R.id.recyclerView);
    }

    /** A tap on a row's child view, as the list's touch listener sees it. */
    static void tap(RecyclerView list, int position, int childId) {
        // Idling first lets pending layout finish so findViewByPosition finds the row. Idling
        // afterwards runs the handlers the tap posts.
        shadowOf(Looper.getMainLooper()).idle();
        View child = list.getLayoutManager().findViewByPosition(position).findViewById(childId);
        Rect rect = new Rect();
        child.getDrawingRect(rect);
        list.offsetDescendantRectToMyCoords(child, rect);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks 720p in the format dialog opened by the tab's action button. */
    static void pickFormat(CreateStreamOwnChannelActivity activity, String expectedButton) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_alert") instanceof FormatSelectionDialog);
        View view = activity.getSupportFragmentManager().findFragmentByTag("fragment_alert").getView();
        // The caller passes the expected label: the continue text for the saved tab and the
        // schedule text for the upcoming tab.
        assertEquals(expectedButton, ((TextView) view.findViewById(R.id.btnPositive)).getText().toString());
        ((RadioButton) view.findViewById(R.id.radio720)).setChecked(true);
        view.findViewById(R.id.btnPositive).performClick();
    }

    @Test
    public void newStreamGoesLiveAndIsSavedResumedAndDeleted() throws Exception {
        CreateStreamOwnChannelActivity activity = openSignedIn();
        // A fresh sign-in with no streams on the server shows the empty view in tab 0.
        assertEquals(View.VISIBLE, tab(activity, 0).findViewById(R.id.viewEmpty).getVisibility());

        tab(activity, 0).findViewById(R.id.btnAction).performClick();
        pickFormat(activity, activity.getString(R.string.btn_continue));
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult stream = shadowOf(activity).getNextStartedActivityForResult();
        Intent intent = stream.intent;
        assertEquals(StreamingActivity.class.getName(), intent.getComponent().getClassName());
        // Both ids come from what the server created, and the broadcast must be bound to that
        // stream.
        String broadcastId = intent.getStringExtra("extra_video_id");
        String streamId = intent.getStringExtra("extra_stream_id");
        assertEquals(streamId, youtube.getBroadcast(broadcastId).getAsJsonObject("contentDetails").get("boundStreamId").getAsString());
        assertEquals("rtmp://127.0.0.1:" + youtube.url().split(":")[2].split("/")[0] + "/live2/key-" + streamId, intent.getStringExtra("rtmpUrl"));
        assertEquals("720p", intent.getStringExtra("extra_stream_resolution"));

        // Back from the stream screen: the stream is in the saved list and can be resumed.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(activity, 0).getAdapter().getItemCount());
        tap(list(activity, 0), 0, R.id.layResume);
        assertEquals(broadcastId, shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("extra_video_id"));

        tap(list(activity, 0), 0, R.id.layDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list(activity, 0).getAdapter().getItemCount());
        // showStreams reloads from the server, so a list that is still empty shows the delete
        // reached the server and not just the adapter.
        activity.showStreams();
        assertEquals(0, list(activity, 0).getAdapter().getItemCount());
    }

    @Test
    public void scheduledStreamIsListedAsUpcoming() throws Exception {
        CreateStreamOwnChannelActivity activity = openSignedIn();
        tab(activity, 1).findViewById(R.id.btnAction).performClick();
        pickFormat(activity, activity.getString(R.string.schedule));
        // Scheduling adds an upcoming entry in tab 1 and moves the pager there. Nothing is started
        // and tab 0 stays empty.
        waitFor(() -> list(activity, 1).getAdapter().getItemCount() == 1);
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(0, list(activity, 0).getAdapter().getItemCount());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void channelNotEnabledForLiveShowsThatInBothTabs() throws Exception {
        // Set before sign-in so the server refuses live streaming for the channel.
        youtube.liveStreamingEnabled = false;
        CreateStreamOwnChannelActivity activity = openSignedIn();
        tab(activity, 0).findViewById(R.id.btnAction).performClick();
        pickFormat(activity, activity.getString(R.string.btn_continue));
        waitFor(() -> ((TextView) tab(activity, 0).findViewById(R.id.tvTitle)).getText().toString()
                .equals(activity.getString(R.string.title_live_not_enable)));
        // Tab 0 shows the not-enabled title, tab 1's action button becomes change channel, and no
        // stream screen starts.
        assertEquals(activity.getString(R.string.btn_change_channel),
                ((TextView) tab(activity, 1).findViewById(R.id.btnAction)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // the saved tab's change-channel button opens the channel dialog, as the upcoming tab's does
        tab(activity, 0).findViewById(R.id.btnAction).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_alert") instanceof FilterDialogFragment);
    }

    @Test
    public void userNotYetSignedInSignsInOnTheSignInScreen() throws Exception {
        // Channel number 1 is stored first so the test can check it is still 1 after a late
        // sign-in.
        PrefsManager.open(RuntimeEnvironment.getApplication(), AppConstants.PREFS_NAME).putInt("pref_key_channel_number", 1);
        CreateStreamOwnChannelActivity activity = Robolectric.buildActivity(CreateStreamOwnChannelActivity.class, launch()).setup().get();
        waitFor(() -> activity.pagerAdapter.getFragment(0) != null && tab(activity, 0) != null);
        // the silent sign-in has answered SIGN_IN_REQUIRED; the sign-in screen opened at start decides
        assertFalse(activity.isFinishing());
        // The account is added only after launch, yet before signIn creates the hub, so the hub
        // sees it.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("sam@example.com", "com.google"));
        signIn(activity);
        waitFor(() -> CreateStreamOwnChannelActivity.authToken != null);
        assertFalse(activity.isFinishing());
        assertEquals(1, PrefsManager.open(activity, AppConstants.PREFS_NAME).getInt("pref_key_channel_number"));
    }

    @Test
    public void noGoogleAccountFallsBackToTheHouseChannel() throws Exception {
        // No account is ever added here, so the hub reports a failed sign-in.
        PrefsManager.open(RuntimeEnvironment.getApplication(), AppConstants.PREFS_NAME).putInt("pref_key_channel_number", 1);
        CreateStreamOwnChannelActivity activity = Robolectric.buildActivity(CreateStreamOwnChannelActivity.class, launch()).setup().get();
        waitFor(() -> activity.pagerAdapter.getFragment(0) != null);
        signIn(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The failed sign-in finishes this screen, opens the house-channel screen and resets the
        // channel number to 0.
        assertTrue(activity.isFinishing());
        assertEquals(CreateStreamCHChannelActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, PrefsManager.open(activity, AppConstants.PREFS_NAME).getInt("pref_key_channel_number"));
    }
}
