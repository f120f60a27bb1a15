/*
 * Runs VideoListActivity against the BackendStandIn and S3Server HTTP servers, using ball rows
 * stored with BallStatisticsDbHelper and clip files made by LocalVideoActivityTest.recordings.
 * Both servers start once for the class. A @Before fills the static AppConstants upload details
 * before each test. Each test stores balls, opens the list for one match id and taps row controls
 * through LocalVideoActivityTest.tap. It then checks the row texts, the VIEW intent, the stored S3
 * object or the last body the backend received. Every test uses its own match id and clip names.
 */
package com.norvirex.streaming;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.attrs.AppConstants;
import app.database.BallStatisticsDbHelper;

import com.google.gson.JsonObject;
import com.norvirex.streaming.data.BallStatisticsVideo;

import constants.BallStatisticColumns;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendStandIn;
import standin.S3Server;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {
    private static BackendStandIn backend;
    private static S3Server s3;

    @BeforeClass
    public static void startServers() throws Exception {
        // Both servers live for the whole class and are stopped in stopServers. So
        // backend.received and the stored S3 objects keep what earlier tests left, which is why
        // the sync check reads the last received entry.
        backend = BackendStandIn.start(0);
        s3 = S3Server.start(0);
    }

    @AfterClass
    public static void stopServers() {
        backend.stop();
        s3.stop();
    }

    @Before
    public void uploadDetailsFromTheStreamScreen() {
        // What the stream screen stores from the backend's video upload detail and END_BALL.
        AppConstants.accessKeyId = "STANDIN-ACCESS-KEY";
        AppConstants.secretAccessKey = "STANDIN-SECRET-KEY";
        AppConstants.bucketName = "sample-video-analysis";
        AppConstants.region = "us-east-1";
        // Inning 1 matches the innings stored with every ball, and it is the value the sync body's
        // current_inning is checked against.
        AppConstants.currentInning = 1;
        AppConstants.teamIdA = 5;
        AppConstants.teamIdB = 6;
    }

    /**
     * Builds a ball from the same column names the backend uses, with innings fixed at 1 and total
     * balls at 3. It points the ball's video at clip and inserts it. The clip file need not exist,
     * which the second test relies on.
     */
    static void storeBall(int matchId, String ballName, int runs, int bowlerId, File clip) throws Exception {
        JSONObject json = new JSONObject().put(BallStatisticColumns.MATCH_ID, matchId).put(BallStatisticColumns.INNINGS, 1)
                .put(BallStatisticColumns.BALL_NAME, ballName).put(BallStatisticColumns.RUNS, runs)
                .put(BallStatisticColumns.BOWLER_ID, bowlerId).put(BallStatisticColumns.TOTAL_BALLS, 3);
        BallStatisticsVideo ball = new BallStatisticsVideo(json);
        ball.setVideoUrl(clip.getAbsolutePath());
        new BallStatisticsDbHelper(RuntimeEnvironment.getApplication()).insertBallVideo(ball);
    }

    /**
     * The looper is idled after setup so that anything the activity posted to the main looper
     * while starting has run before rows are read.
     */
    static VideoListActivity open(int matchId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class)
                .putExtra("matchId", matchId).putExtra("title", "A v B").putExtra("accessToken", "token");
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads by child position, so it only sees rows the RecyclerView has laid out. Row 0 is the
     * first child.
     */
    static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Polls up to 1000 times. Each turn advances the main looper's clock by 10 ms and sleeps 10 ms
     * of real time so background work can finish. That gives roughly 10 s before the final
     * assertTrue fails.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static Uri play(VideoListActivity activity, RecyclerView list, String ballName) {
        LocalVideoActivityTest.tap(list, R.id.tvBallDetail, "Inning: 1 | Ball: " + ballName, R.id.ivPlay);
        // getNextStartedActivity removes the intent it returns, so each play call sees the intent
        // that its own tap started.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        return view.getData();
    }

    @Test
    public void playsUploadsAndSyncsABallVideo() throws Exception {
        // recordings returns a directory, and the clip is the file of the same name inside it.
        File clip = LocalVideoActivityTest.recordings("VID-1-M_ID-42.mp4").toPath().resolve("VID-1-M_ID-42.mp4").toFile();
        storeBall(42, "0.3", 4, 77, clip);
        VideoListActivity activity = open(42);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals("Inning: 1 | Ball: 0.3 | Over: 3 | Run: 4 | Extra Run: 0 ", rowText(list, 0, R.id.tvBallDetail));
        assertEquals("Status: Not synced", rowText(list, 0, R.id.tvSyncStatus));

        Uri video = play(activity, list, "0.3");
        // Whatever form the Uri takes, reading it through the content resolver must give back the
        // clip's exact bytes.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), activity.getContentResolver().openInputStream(video).readAllBytes());

        // Sync is tapped on the same row. The status only changes after background work, so it is
        // polled rather than read at once.
        LocalVideoActivityTest.tap(list, R.id.tvBallDetail, "Inning: 1 | Ball: 0.3", R.id.tvSync);
        waitFor(() -> rowText(list, 0, R.id.tvSyncStatus).equals("Status: Synced"));
        // The object key is the match id, a slash and the file name, for example
        // 42/VID-1-M_ID-42.mp4, in the bucket set in the @Before.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), s3.getObject("sample-video-analysis", "42/VID-1-M_ID-42.mp4"));
        // The last request the backend received is taken to be the sync call. Its JSON carries the
        // request path next to the body fields.
        JsonObject sync = backend.received.get(backend.received.size() - 1);
        assertEquals("scoring/sync-video-analysis-data", sync.get("path").getAsString());
        assertEquals(42, sync.get("match_id").getAsInt());
        assertEquals(1, sync.get("current_inning").getAsInt());
        assertEquals(4, sync.getAsJsonArray(BallStatisticColumns.BALL_VIDEOS).get(0).getAsJsonObject().get(BallStatisticColumns.RUNS).getAsInt());
        // After a successful sync, the row's sync control is no longer visible.
        assertNotEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tvSync).getVisibility());
    }

    @Test
    public void afterASyncRowsAndClicksStayOnTheBallsWhoseFileExists() throws Exception {
        File dir = LocalVideoActivityTest.recordings("VID-2-M_ID-43.mp4");
        // This ball points at a file that is never created. Only the next ball points at the
        // recorded clip.
        storeBall(43, "1.1", 0, 8, new File(dir, "VID-gone-M_ID-43.mp4"));
        storeBall(43, "1.2", 6, 8, new File(dir, "VID-2-M_ID-43.mp4"));
        VideoListActivity activity = open(43);
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        LocalVideoActivityTest.tap(list, R.id.tvBallDetail, "Inning: 1 | Ball: 1.2", R.id.tvSync);
        waitFor(() -> rowText(list, 0, R.id.tvSyncStatus).equals("Status: Synced"));
        // After the sync, only the ball whose file exists is still listed, and playing it opens
        // that file.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(play(activity, list, "1.2").getPath().endsWith("VID-2-M_ID-43.mp4"));
    }

    @Test
    public void aFailedUploadClosesTheProgressDialog() throws Exception {
        File dir = LocalVideoActivityTest.recordings("VID-3-M_ID-44.mp4");
        storeBall(44, "2.1", 1, 8, new File(dir, "VID-3-M_ID-44.mp4"));
        VideoListActivity activity = open(44);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // AmazonS3Client reads s3.endpoint on every putObject, so the next upload goes to this
        // address and fails. The finally restores the S3 server's URL so later tests upload to it.
        System.setProperty("s3.endpoint", "http://127.0.0.1:1"); // nothing answers there
        try {
            LocalVideoActivityTest.tap(list, R.id.tvBallDetail, "Inning: 1 | Ball: 2.1", R.id.tvSync);
            // The progress dialog must exist right after the tap. The test then waits for it to
            // stop showing once the upload has failed.
            assertNotNull(activity.progressDialog);
            waitFor(() -> !activity.progressDialog.isShowing());
        } finally {
            System.setProperty("s3.endpoint", s3.url());
        }
        // A failed upload must leave the row marked as not synced.
        assertEquals("Status: Not synced", rowText(list, 0, R.id.tvSyncStatus));
    }
}
