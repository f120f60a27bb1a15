/*
 * Drives the house-channel stream screen under Robolectric against one backend server started for
 * the whole class. The tests cover listing, help content, resume, delete, new streams, match-end
 * feedback, plan checks and channel switching. Each test registers a fresh match id on the shared
 * backend, fakes device RAM and free storage through shadows, launches the activity with intent
 * extras, and then works it with clicks and touch events. The app's network calls complete on
 * other threads, so every check goes through waitUntil, which advances the main looper while real
 * time passes. Requests the app sent are read back from the backend's received log, filtered to
 * the test's match.
 */
package com.norvirex.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.attrs.AppConstants;
import app.attrs.FormatSelectionDialog;
import app.ui.PrefsManager;
import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class CreateStreamCHChannelActivityTest {

    /**
     * Shared by every test in the class. Anything changed on it, such as helpDetails or a match's
     * broadcasts, carries over to later tests unless the test puts it back.
     */
    static BackendStandIn backend;
    /**
     * Incremented before each test, so the first test uses match 7001. No two tests share
     * broadcasts, plans or logged requests on the shared backend.
     */
    static int nextMatch = 7000;
    Application app;
    int matchId;

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.start();
        backend = BackendStandIn.current();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The media permissions are granted by default. Tests that need the permission prompt deny
        // them again after this.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        // These defaults of 4 GB of RAM and 50 GB free pass the device checks. Tests lower them
        // before launch to reach the warning and blocking branches.
        setRamGb(4);
        setFreeStorageGb(50);
        matchId = ++nextMatch;
        backend.addMatch(matchId, "Harbor Lions", "Riverside XI", "T20", "20");
    }

    // ---- helpers ----

    void setRamGb(double gb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Uses decimal gigabytes: 4 becomes 4,000,000,000 bytes of total memory, and 1 becomes
        // 1,000,000,000, which is low enough to raise the RAM error.
        info.totalMem = (long) (gb * 1E9);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    void setFreeStorageGb(int gb) {
        // 262,144 blocks of 4096 bytes is 1,073,741,824 bytes, so 50 becomes 13,107,200 blocks.
        // The same count is registered as total, free and available blocks, and the int product
        // stays in range up to 8191.
        int blocks = gb * 262144; // 4096-byte blocks
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 90 seconds. Each round advances the paused main looper by 100 ms of
        // simulated time so posted callbacks and delays run, then sleeps 20 ms of real time so
        // background work such as HTTP replies can arrive.
        long deadline = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The condition is tested once more after the loop, so a condition met right at the
        // deadline still passes and a timeout fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * isOfficial 1 marks an official match and 0 an unofficial one, which the tests pair with a
     * transaction id. The current inning is fixed at 1 and the purchased plan inning at 2.
     */
    CreateStreamCHChannelActivity launch(int isOfficial, int transactionId) {
        Intent intent = new Intent(app, CreateStreamCHChannelActivity.class);
        intent.putExtra("matchId", matchId);
        intent.putExtra("extra_is_official", isOfficial);
        intent.putExtra("userId", 5);
        intent.putExtra("userName", "Sam");
        intent.putExtra("accessToken", "token-1");
        intent.putExtra("udid", "phone-9");
        intent.putExtra("matchName", "Harbor Lions vs Riverside XI");
        intent.putExtra("matchDesc", "League match");
        intent.putExtra("extra_transaction_id", transactionId);
        intent.putExtra("current_inning", 1);
        intent.putExtra("extra_streaming_purchased_plan_inning", 2);
        // setup() runs create, start, post-create, resume and visible, so the screen has already
        // sent its first requests when this returns.
        return Robolectric.buildActivity(CreateStreamCHChannelActivity.class, intent).setup().get();
    }

    JsonObject broadcast(String format) {
        JsonObject body = new JsonObject();
        body.addProperty("match_id", matchId);
        body.addProperty("title", "Harbor Lions vs Riverside XI");
        body.addProperty("format", format);
        return body;
    }

    /** Adds a broadcast to the stand-in through its own create request, as the app does. */
    String addBroadcast(String format) throws Exception {
        // Creating the broadcast over the backend's HTTP endpoint means the stored entry carries
        // the fields later tests read, such as rtmp_url and status.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(backend.url() + "youtube/add-live-broadcast").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "token-1");
        c.getOutputStream().write(broadcast(format).toString().getBytes("UTF-8"));
        // An error status makes getInputStream throw and fails the test during setup. The returned
        // id is data.video_id from the JSON reply.
        String reply = new String(c.getInputStream().readAllBytes(), "UTF-8");
        return com.google.gson.JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data").get("video_id").getAsString();
    }

    static AlertDialog alertShowing() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks the shown dialogs newest first and returns the first AlertDialog that is still
        // showing and has a tvMsg view. A later alert wins over an earlier one, dialogs without
        // that message layout are skipped, and null means no such alert is up.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing() && shown.get(i).findViewById(R.id.tvMsg) != null)
                return (AlertDialog) shown.get(i);
        return null;
    }

    static AlertDialog waitForAlert() throws InterruptedException {
        waitUntil(() -> alertShowing() != null);
        return alertShowing();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Converts the centre of target into the list's coordinates and dispatches a down and an up
     * there. This way the list's own touch handling decides which row and child were hit, instead
     * of a performClick on the child.
     */
    static void tap(RecyclerView rv, View target) {
        Rect r = new Rect();
        target.getDrawingRect(r);
        rv.offsetDescendantRectToMyCoords(target, r);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0);
        MotionEvent up = MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0);
        rv.dispatchTouchEvent(down);
        rv.dispatchTouchEvent(up);
    }

    static View row(RecyclerView rv, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so every
        // caller first waits on the list's child count.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    RecyclerView streamList(CreateStreamCHChannelActivity ch) {
        return ch.findViewById(R.id.rvLiveStreams);
    }

    <T extends Fragment> T dialogFragment(CreateStreamCHChannelActivity ch, Class<T> type) throws InterruptedException {
        // Returns the fragment tagged fragment_alert once it has the wanted type. The wait is
        // needed because the activity adds its dialogs after background replies.
        waitUntil(() -> type.isInstance(ch.getSupportFragmentManager().findFragmentByTag("fragment_alert")));
        return type.cast(ch.getSupportFragmentManager().findFragmentByTag("fragment_alert"));
    }

    List<JsonObject> received(String path) {
        // Reads the backend's request log while holding the backend's monitor. Filtering on the
        // match id keeps out requests from earlier tests, which share the backend.
        synchronized (backend) {
            return backend.received.stream().filter(o -> o.get("path").getAsString().equals(path)
                    && o.get("match_id").getAsInt() == matchId).collect(java.util.stream.Collectors.toList());
        }
    }

    // ---- jobs ----

    @Test
    public void theMatchsBroadcastsAreListed() throws Exception {
        addBroadcast("720p");
        addBroadcast("1080p");
        CreateStreamCHChannelActivity ch = launch(1, 0);
        RecyclerView rv = streamList(ch);
        // Both the adapter count and the child count are awaited, because the adapter can hold
        // both items before the RecyclerView has laid out the rows that row() reads.
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2 && rv.getChildCount() == 2);

        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(View.GONE, ch.findViewById(R.id.layEmptyView).getVisibility());
        // Both broadcasts were created with the same title, yet the second row is named Stream 2.
        assertEquals("Stream 2", ((TextView) row(rv, 1).findViewById(R.id.tvStreamName)).getText().toString());
        // the web ticker is switched on for the match as the screen opens
        waitUntil(() -> !received("youtube/enable-match-ticker-youtube-own-channel").isEmpty());
        // The ticker request is read back from the backend log and must carry this test's match
        // id.
        assertEquals(matchId, received("youtube/enable-match-ticker-youtube-own-channel").get(0).get("match_id").getAsInt());
    }

    @Test
    public void noBroadcastsShowTheEmptyViewWithTheHelpPanelAndOfferANewStream() throws Exception {
        // No broadcasts are added, so the match starts with an empty list on the backend.
        CreateStreamCHChannelActivity ch = launch(1, 0);
        waitUntil(() -> ch.findViewById(R.id.layEmptyView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, streamList(ch).getVisibility());
        // the empty list goes straight on to the format dialog
        assertNotNull(dialogFragment(ch, FormatSelectionDialog.class));

        // The help panel fills in only after its own reply, so it is awaited separately from the
        // empty view.
        waitUntil(() -> ch.findViewById(R.id.layHelp).getVisibility() == View.VISIBLE);
        assertEquals("How to live stream your match", ((TextView) ch.findViewById(R.id.tvTitle)).getText().toString());
        ch.findViewById(R.id.btnHelpVideo).performClick();
        Intent video = shadowOf(ch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The help video opens as an ACTION_VIEW intent on a vnd.youtube: URI, while the PDF
        // button opens the guide URL served by the backend.
        assertTrue(video.getDataString().startsWith("vnd.youtube:"));
        ch.findViewById(R.id.btnDownloadPdf).performClick();
        assertEquals(backend.url() + "static/streaming-guide.pdf", shadowOf(ch).getNextStartedActivity().getDataString());
    }

    @Test
    public void helpWithoutAGuideEntryStillFillsTheEmptyView() throws Exception {
        // The original help object is kept so the finally block can restore it. Only a copy is
        // edited, because later tests share the backend.
        JsonObject help = backend.helpDetails;
        JsonObject noGuide = help.deepCopy();
        noGuide.remove("download_pdf");
        backend.helpDetails = noGuide;
        try {
            CreateStreamCHChannelActivity ch = launch(1, 0);
            // The video button's label being filled shows that the help reply was handled even
            // without download_pdf.
            waitUntil(() -> ((TextView) ch.findViewById(R.id.btnHelpVideo)).getText().toString().equals("Watch video"));
            assertEquals("How to live stream your match", ((TextView) ch.findViewById(R.id.tvTitle)).getText().toString());
        } finally {
            backend.helpDetails = help;
        }
    }

    /** An unofficial match: resume on a row, then the permissions are granted; that stream goes live. */
    @Test
    public void resumeOfAnUnofficialMatchGoesOnWithTheRowAfterThePermissionGrant() throws Exception {
        String videoId = addBroadcast("720p");
        // Denying the media permissions after setUp granted them forces the resume through the
        // permission prompt.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        CreateStreamCHChannelActivity ch = launch(0, 0);
        RecyclerView rv = streamList(ch);
        waitUntil(() -> rv.getChildCount() == 1);

        tap(rv, row(rv, 0).findViewById(R.id.layResume));
        // Resume first shows a dialog with btnAction. Clicking it leads to the system permission
        // request that is consumed below.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnAction) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAction).performClick();
        // Taking this intent off the started-for-result queue keeps the later peek from finding
        // the permission screen instead of the stream screen.
        shadowOf(ch).getNextStartedActivityForResult(); // the system's permission screen
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The result is delivered by hand with the request code the activity used. Each 0 is
        // PackageManager.PERMISSION_GRANTED for one of the three permissions.
        ch.onRequestPermissionsResult(shadowOf(ch).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.INTERNET}, new int[]{0, 0, 0});

        waitUntil(() -> shadowOf(ch).peekNextStartedActivityForResult() != null);
        // The tapped row's video id reaches the stream screen. No fragment_alert is left, so the
        // resume did not fall back to the format dialog.
        assertEquals(videoId, shadowOf(ch).getNextStartedActivityForResult().intent.getStringExtra("extra_video_id"));
        assertNull(ch.getSupportFragmentManager().findFragmentByTag("fragment_alert"));
    }

    @Test
    public void resumeAfterTheStorageWarningOpensTheStreamScreen() throws Exception {
        String videoId = addBroadcast("1080p");
        // Asking for a local copy together with 1 GB free leaves a 1080p resume short of space,
        // which raises the storage warning.
        PrefsManager.open(app, AppConstants.PREFS_NAME).putBoolean("pref_key_save_in_local-" + matchId, true);
        setFreeStorageGb(1);
        CreateStreamCHChannelActivity ch = launch(1, 0);
        RecyclerView rv = streamList(ch);
        waitUntil(() -> rv.getChildCount() == 1);

        tap(rv, row(rv, 0).findViewById(R.id.layResume));
        AlertDialog warning = waitForAlert();
        assertEquals(ch.getString(R.string.error_msg_storage), text(warning, R.id.tvMsg));
        // The positive button goes on despite the warning, so the stream screen still opens.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> shadowOf(ch).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(ch).getNextStartedActivityForResult();
        assertEquals(StreamingActivity.class.getName(), started.intent.getComponent().getClassName());
        // The stream screen is started for a result with request code 9. Each extra passed on
        // comes from the launch intent or from the backend broadcast.
        assertEquals(9, started.requestCode);
        assertEquals(videoId, started.intent.getStringExtra("extra_video_id"));
        assertEquals(backend.broadcasts(matchId).get(0).getAsJsonObject().get("rtmp_url").getAsString(), started.intent.getStringExtra("rtmpUrl"));
        assertEquals("1080p", started.intent.getStringExtra("extra_stream_resolution"));
        assertEquals(matchId, started.intent.getIntExtra("matchId", 0));
        assertEquals(2, started.intent.getIntExtra("extra_streaming_purchased_plan_inning", 0));
        // Resuming has set the broadcast's status on the backend to live.
        assertEquals("live", backend.broadcasts(matchId).get(0).getAsJsonObject().get("status").getAsString());
        // the resume is mailed with the match's score
        waitUntil(() -> !received("youtube/send-report-in-mail").isEmpty());
        assertEquals("RESUME_STREAMING", received("youtube/send-report-in-mail").get(0).get("event").getAsString());
    }

    @Test
    public void deleteRemovesTheBroadcastAfterTheConfirm() throws Exception {
        addBroadcast("720p");
        CreateStreamCHChannelActivity ch = launch(1, 0);
        RecyclerView rv = streamList(ch);
        waitUntil(() -> rv.getChildCount() == 1);

        // Delete is tapped through the list's touch handling, like resume, and its confirm dialog
        // must appear before anything is removed.
        tap(rv, row(rv, 0).findViewById(R.id.layDelete));
        AlertDialog confirm = waitForAlert();
        assertEquals(ch.getString(R.string.are_you_sure_delete_video), text(confirm, R.id.tvMsg));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The row goes away after the backend delete, which is checked next, and the emptied list
        // brings back the empty view.
        waitUntil(() -> rv.getAdapter().getItemCount() == 0);
        assertEquals(0, backend.broadcasts(matchId).size());
        assertEquals(View.VISIBLE, ch.findViewById(R.id.layEmptyView).getVisibility());
    }

    @Test
    public void newStreamGoesThroughFormatAndDeviceChecksToTheStreamScreen() throws Exception {
        // With no broadcasts the format dialog opens by itself, so no create button is clicked.
        CreateStreamCHChannelActivity ch = launch(1, 0);
        FormatSelectionDialog format = dialogFragment(ch, FormatSelectionDialog.class);
        waitUntil(() -> format.getView() != null);
        // Choosing radio720 and then positive creates a broadcast on the backend. The stream
        // screen opens only after that create returns.
        format.getView().findViewById(R.id.radio720).performClick();
        format.getView().findViewById(R.id.btnPositive).performClick();

        waitUntil(() -> shadowOf(ch).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(ch).getNextStartedActivityForResult().intent;
        assertEquals(StreamingActivity.class.getName(), started.getComponent().getClassName());
        // The first backend broadcast is the one the dialog created, since this match had none
        // before.
        JsonObject created = backend.broadcasts(matchId).get(0).getAsJsonObject();
        assertEquals("720p", created.get("resolution").getAsString());
        assertEquals("live", created.get("status").getAsString());
        assertEquals(created.get("rtmp_url").getAsString(), started.getStringExtra("rtmpUrl"));
        assertEquals(created.get("stream_id").getAsString(), started.getStringExtra("extra_stream_id"));
        assertEquals("720p", started.getStringExtra("extra_stream_resolution"));
        // The default passed here is true, so this holds only if the activity stored false for
        // this match's local-copy flag.
        assertFalse(PrefsManager.open(app, AppConstants.PREFS_NAME).getBoolean("pref_key_save_in_local-" + matchId, true));
        // The START_STREAMING mail report can arrive after the stream screen opens, so it is
        // awaited.
        waitUntil(() -> received("youtube/send-report-in-mail").stream().anyMatch(m -> m.get("event").getAsString().equals("START_STREAMING")));
    }

    @Test
    public void matchEndReloadsAndSendsTheComment() throws Exception {
        addBroadcast("480p");
        // Reuses the storage-warning resume path only to get a stream screen intent for the
        // match-end result.
        PrefsManager.open(app, AppConstants.PREFS_NAME).putBoolean("pref_key_save_in_local-" + matchId, true);
        setFreeStorageGb(1);
        CreateStreamCHChannelActivity ch = launch(1, 0);
        RecyclerView rv = streamList(ch);
        waitUntil(() -> rv.getChildCount() == 1);
        tap(rv, row(rv, 0).findViewById(R.id.layResume));
        waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(ch).peekNextStartedActivityForResult() != null);
        Intent stream = shadowOf(ch).getNextStartedActivityForResult().intent;
        // A second broadcast is added while the stream screen is open. The item count of 2 after
        // the result therefore proves the list was reloaded from the backend.
        addBroadcast("720p");

        Intent result = new Intent().putExtra("extra_is_match_end", true);
        // The result comes back for the same intent the activity started, with extra_is_match_end
        // set.
        shadowOf(ch).receiveResult(stream, Activity.RESULT_OK, result);
        waitUntil(() -> rv.getAdapter().getItemCount() == 2);
        AlertDialog ask = waitForAlert();
        assertEquals(ch.getString(R.string.feedback_desc_msg), text(ask, R.id.tvMsg));
        // The negative button on the feedback question leads on to the comment dialog.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        CommentDialogFragment comment = dialogFragment(ch, CommentDialogFragment.class);
        waitUntil(() -> comment.getDialog() != null && comment.getDialog().isShowing());
        // The comment dialog's fields are set directly and its OK button clicked. The comment then
        // reaches the backend together with the match id.
        comment.edtReviewMessage.setText("Picture froze twice");
        comment.btnOk.performClick();

        waitUntil(() -> !received("youtube/submit-streaming-feedback").isEmpty());
        JsonObject sent = received("youtube/submit-streaming-feedback").get(0);
        assertEquals("Picture froze twice", sent.get("comment").getAsString());
        assertEquals(matchId, sent.get("match_id").getAsInt());
        // After the feedback is sent, the screen finishes itself.
        waitUntil(ch::isFinishing);
    }

    @Test
    public void unofficialMatchWithoutAPlanIsBlocked() throws Exception {
        // Transaction 555 has no plan on the backend, so the unofficial match is blocked.
        CreateStreamCHChannelActivity ch = launch(0, 555);
        AlertDialog blocked = waitForAlert();
        assertEquals(ch.getString(R.string.no_plan_active), text(blocked, R.id.tvTitle));
        assertEquals("There is no active streaming plan for this match.", text(blocked, R.id.tvMsg));
        // Idling the main looper runs anything posted after the alert, which shows that no format
        // dialog or stream screen follows it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ch.getSupportFragmentManager().findFragmentByTag("fragment_alert"));
        assertNull(shadowOf(ch).getNextStartedActivityForResult());
    }

    @Test
    public void planErrorCodesPickTheTitleAndAValidPlanResumes() throws Exception {
        // 900 + matchId is unique per test, like the match id. Launching with the same transaction
        // id ties this plan to the screen.
        backend.addPlan(matchId, 900 + matchId, 2);
        String ended = addBroadcast("720p");
        String open = addBroadcast("720p");
        // The first broadcast is marked complete directly in the backend data, which makes it the
        // ended stream tapped below.
        backend.broadcasts(matchId).get(0).getAsJsonObject().addProperty("status", "complete");
        CreateStreamCHChannelActivity ch = launch(0, 900 + matchId);
        RecyclerView rv = streamList(ch);
        waitUntil(() -> rv.getChildCount() == 2);

        // 95025: the ended stream can't be resumed
        tap(rv, row(rv, 0).findViewById(R.id.thumbnail));
        AlertDialog first = waitForAlert();
        assertEquals(ch.getString(R.string.resume_stream), text(first, R.id.tvTitle));
        // The alert is dismissed with its positive button before the next row is tapped, so
        // alertShowing does not find it again.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // a covered inning resumes the open stream without the device checks
        tap(rv, row(rv, 1).findViewById(R.id.thumbnail));
        waitUntil(() -> shadowOf(ch).peekNextStartedActivityForResult() != null);
        // The open broadcast's id is what the stream screen receives.
        assertEquals(open, shadowOf(ch).getNextStartedActivityForResult().intent.getStringExtra("extra_video_id"));

        // 95026: the plan's innings are used up
        CreateStreamCHChannelActivity later = launchInInning(0, 900 + matchId, 3);
        // A second screen is opened for the same match and plan in inning 3, and the same open row
        // now yields the plan-used-up title.
        RecyclerView rv2 = streamList(later);
        waitUntil(() -> rv2.getChildCount() == 2);
        tap(rv2, row(rv2, 1).findViewById(R.id.thumbnail));
        // Waiting on the title itself, not on any alert, keeps the check from passing on some
        // other alert the new screen shows.
        waitUntil(() -> alertShowing() != null && text(alertShowing(), R.id.tvTitle).equals(later.getString(R.string.plan_utilise)));
    }

    /**
     * Unlike launch, this leaves out the user, match-name and plan-inning extras and lets the
     * caller set the current inning.
     */
    CreateStreamCHChannelActivity launchInInning(int isOfficial, int transactionId, int inning) {
        Intent intent = new Intent(app, CreateStreamCHChannelActivity.class);
        intent.putExtra("matchId", matchId);
        intent.putExtra("extra_is_official", isOfficial);
        intent.putExtra("accessToken", "token-1");
        intent.putExtra("udid", "phone-9");
        intent.putExtra("extra_transaction_id", transactionId);
        intent.putExtra("current_inning", inning);
        return Robolectric.buildActivity(CreateStreamCHChannelActivity.class, intent).setup().get();
    }

    @Test
    public void channelSwitchOpensFacebookOrOwnChannelOrTheLearnMoreLink() throws Exception {
        addBroadcast("720p");
        CreateStreamCHChannelActivity ch = launch(1, 0);
        waitUntil(() -> streamList(ch).getChildCount() == 1);

        // The change-channel text opens the channel dialog. While key_enable_facebook_streaming is
        // on it has three options, with Facebook at position 2.
        ch.findViewById(R.id.tvChangeChannel).performClick();
        FilterDialogFragment dialog = dialogFragment(ch, FilterDialogFragment.class);
        RecyclerView options = dialog.getView().findViewById(R.id.recyclerFilter);
        waitUntil(() -> options.getChildCount() == 3);
        tap(options, row(options, 2));
        dialog.getView().findViewById(R.id.btnApply).performClick();
        assertEquals(CreateStreamWithFBActivity.class.getName(), shadowOf(ch).getNextStartedActivity().getComponent().getClassName());
        // Applying stores the chosen position as the channel number and finishes this screen.
        assertEquals(2, PrefsManager.open(app, AppConstants.PREFS_NAME).getInt("pref_key_channel_number"));
        assertTrue(ch.isFinishing());

        CreateStreamCHChannelActivity second = launch(1, 0);
        waitUntil(() -> streamList(second).getChildCount() == 1);
        // onFilterSelected is called directly with position 1, skipping the dialog, and opens the
        // own-channel screen.
        second.onFilterSelected(1, "");
        assertEquals(CreateStreamOwnChannelActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        // Clear opens the learn-more page; with Facebook off the dialog has two entries
        PrefsManager.open(app, AppConstants.PREFS_NAME).putBoolean("key_enable_facebook_streaming", false);
        CreateStreamCHChannelActivity third = launch(1, 0);
        waitUntil(() -> streamList(third).getChildCount() == 1);
        third.findViewById(R.id.tvChangeChannel).performClick();
        FilterDialogFragment clear = dialogFragment(third, FilterDialogFragment.class);
        RecyclerView two = clear.getView().findViewById(R.id.recyclerFilter);
        waitUntil(() -> two.getChildCount() == 2);
        // Clear opens the learn-more link and, unlike a channel choice, leaves the screen open.
        clear.getView().findViewById(R.id.btnClear).performClick();
        Intent learnMore = shadowOf(third).getNextStartedActivity();
        assertEquals(third.getString(R.string.learn_more_youtube_chennal), learnMore.getDataString());
        assertFalse(third.isFinishing());
        // Turns the Facebook flag back on so later tests see the three-option dialog.
        PrefsManager.open(app, AppConstants.PREFS_NAME).putBoolean("key_enable_facebook_streaming", true);
    }

    // ---- branches the jobs rest on ----

    @Test
    public void tooLittleRamBlocksTheStream() throws Exception {
        // 1 GB is set before launch, below what the device check accepts, while the 4 GB default
        // passes.
        setRamGb(1);
        addBroadcast("480p");
        CreateStreamCHChannelActivity ch = launch(1, 0);
        RecyclerView rv = streamList(ch);
        waitUntil(() -> rv.getChildCount() == 1);
        tap(rv, row(rv, 0).findViewById(R.id.layResume));
        AlertDialog dialog = waitForAlert();
        assertEquals(ch.getString(R.string.error_msg_ram), text(dialog, R.id.tvMsg));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the RAM error is dismissed, a second of looper time passes with nothing started,
        // and the broadcast is still on the backend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(ch).getNextStartedActivityForResult());
        assertEquals(1, backend.broadcasts(matchId).size());
    }

    @Test
    public void storageNeedDependsOnTheFormatAndCancelStops() throws Exception {
        PrefsManager.open(app, AppConstants.PREFS_NAME).putBoolean("pref_key_save_in_local-" + matchId, true);
        // 3 GB is 786,432 blocks, about 3.22 billion bytes. That is short of the 1080p need and
        // above the 480p need stated below.
        setFreeStorageGb(3);
        addBroadcast("1080p");
        CreateStreamCHChannelActivity ch = launch(1, 0);
        RecyclerView rv = streamList(ch);
        waitUntil(() -> rv.getChildCount() == 1);

        // 20 overs at 1080p need 5.9 GB: a warning, and cancel starts nothing
        tap(rv, row(rv, 0).findViewById(R.id.layResume));
        AlertDialog warning = waitForAlert();
        assertEquals(ch.getString(R.string.error_msg_storage), text(warning, R.id.tvMsg));
        // Cancel on the storage warning closes it and starts nothing.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(alertShowing());
        assertNull(shadowOf(ch).getNextStartedActivityForResult());

        // 480p needs 1.95 GB: no warning, a new broadcast (not the cancelled row) goes live from the same screen
        ch.findViewById(R.id.btnCreateStream).performClick();
        // The create button opens the format dialog again on the same screen.
        FormatSelectionDialog format = dialogFragment(ch, FormatSelectionDialog.class);
        waitUntil(() -> format.getView() != null);
        format.getView().findViewById(R.id.radio480).performClick();
        format.getView().findViewById(R.id.btnPositive).performClick();
        waitUntil(() -> shadowOf(ch).peekNextStartedActivityForResult() != null);
        assertNull(alertShowing());
        // The new broadcast is the match's second entry, and the cancelled 1080p one stays at
        // index 0.
        assertEquals("480p", backend.broadcasts(matchId).get(1).getAsJsonObject().get("resolution").getAsString());
        assertEquals(backend.broadcasts(matchId).get(1).getAsJsonObject().get("video_id").getAsString(),
                shadowOf(ch).getNextStartedActivityForResult().intent.getStringExtra("extra_video_id"));
    }

    @Test
    public void formatDialogNeedsAChoiceAndSavesTheLocalCopyFlag() throws Exception {
        addBroadcast("480p");
        CreateStreamCHChannelActivity ch = launch(1, 0);
        waitUntil(() -> streamList(ch).getChildCount() == 1);
        ch.findViewById(R.id.btnCreateStream).performClick();
        FormatSelectionDialog format = dialogFragment(ch, FormatSelectionDialog.class);
        waitUntil(() -> format.getView() != null);

        assertTrue(format.getView().findViewById(R.id.btnPositive).getWidth() > 0); // the dialog is wide enough for its buttons
        format.getView().findViewById(R.id.btnPositive).performClick();
        // With no format chosen, positive only shows a toast and the dialog stays open.
        assertEquals(ch.getString(R.string.error_select_format), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(format.getDialog().isShowing());

        // unchecking the local copy asks first; cancel checks it again
        format.cbSaveLocal.setChecked(true);
        // Checking the box first makes this uncheck a real change, which is what raises the
        // question.
        format.cbSaveLocal.setChecked(false);
        AlertDialog ask = waitForAlert();
        assertEquals(ch.getString(R.string.warning_local_storage_not_allow), text(ask, R.id.tvMsg));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
        assertTrue(format.cbSaveLocal.isChecked());

        setRamGb(1); // stop at the RAM check, after the flag is saved
        format.getView().findViewById(R.id.radioAuto).performClick();
        format.getView().findViewById(R.id.btnPositive).performClick();
        // The default is false here, so true means the flag was written for this match when
        // positive was clicked.
        assertTrue(PrefsManager.open(app, AppConstants.PREFS_NAME).getBoolean("pref_key_save_in_local-" + matchId, false));
        assertEquals(ch.getString(R.string.error_msg_ram), text(waitForAlert(), R.id.tvMsg));
    }
}
