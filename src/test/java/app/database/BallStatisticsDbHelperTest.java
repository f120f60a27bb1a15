/*
 * Exercises BallStatisticsDbHelper against Robolectric's application context. store inserts a ball
 * built from JSON that carries only the match and inning, adds the clip path, and returns the new
 * row id. The tests use that id to mark rows synced and to match rows in the query results.
 * Together they show that pending, path and sync lookups are all narrowed by match id, and that
 * some are also narrowed by inning.
 */
package app.database;

import static org.junit.Assert.*;

import com.norvirex.streaming.data.BallStatisticsVideo;

import constants.BallStatisticColumns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BallStatisticsDbHelperTest {
    private final BallStatisticsDbHelper db = new BallStatisticsDbHelper(RuntimeEnvironment.getApplication());

    private long store(int matchId, int inning, String clip) throws Exception {
        BallStatisticsVideo ball = new BallStatisticsVideo(new JSONObject()
                .put(BallStatisticColumns.MATCH_ID, matchId).put(BallStatisticColumns.INNINGS, inning));
        ball.setVideoUrl(clip);
        // The returned long is the row id; the tests narrow it to int for markBallSynced.
        return db.insertBallVideo(ball);
    }

    @Test
    public void pendingBallsAreTheInningsUnsyncedOnesOfTheMatch() throws Exception {
        // Four balls in all: two in match 9 inning 1, one in match 9 inning 2, and one in match 10
        // inning 1.
        long first = store(9, 1, "/v/VID-1-M_ID-9.mp4");
        long second = store(9, 1, "/v/VID-2-M_ID-9.mp4");
        store(9, 2, "/v/VID-3-M_ID-9.mp4");
        store(10, 1, "/v/VID-4-M_ID-10.mp4");

        db.markBallSynced((int) first, 9);
        // The second ball belongs to match 9, so marking it under match 10 changes nothing and it
        // stays pending.
        db.markBallSynced((int) second, 10);
        // Only the second ball remains: the first is synced, the third is in another inning and
        // the fourth is in another match.
        JSONArray pending = db.getPendingBalls(9, 1);
        assertEquals(1, pending.length());
        assertEquals(second, pending.getJSONObject(0).getLong(BallStatisticColumns.ID));
        // getBallVideosJson ignores sync state and returns both inning-1 balls of match 9.
        assertEquals(2, db.getBallVideosJson(9, 1).length());
    }

    @Test
    public void anUploadedClipIsFoundByItsFileNameWithinItsMatch() throws Exception {
        store(9, 1, "/v/VID-1-M_ID-9.mp4");
        // The same file name, in another folder and another match, proves that lookups by name are
        // narrowed to one match.
        store(90, 1, "/w/VID-1-M_ID-9.mp4");

        assertEquals("/v/VID-1-M_ID-9.mp4", db.getLocalPath("VID-1-M_ID-9.mp4", 9));
        // A trailing part of the name does not match; the whole file name must.
        assertNull(db.getLocalPath("1-M_ID-9.mp4", 9));
        db.markVideoSynced("VID-1-M_ID-9.mp4", 9);
        // Marking the clip synced is seen here as ball sequence 1 in match 9, while the row with
        // the same name in match 90 stays at 0.
        assertEquals(1, db.getBallVideos(9).get(0).getBallSequence());
        assertEquals(0, db.getBallVideos(90).get(0).getBallSequence());
    }

    @Test
    public void aBallsThumbnailAndTitleAreStoredAndSynced() throws Exception {
        BallStatisticsVideo ball = new BallStatisticsVideo(new JSONObject().put(BallStatisticColumns.MATCH_ID, 11)
                .put(BallStatisticColumns.INNINGS, 1).put(BallStatisticColumns.THUMBNAIL_URL, "https://cdn/t/1.jpg")
                .put(BallStatisticColumns.VIDEO_TITLE, "Six over long-on"));
        db.insertBallVideo(ball);

        // Both values come only from the ball's JSON, with no setter, and come back through both
        // the list query and the JSON query.
        assertEquals("https://cdn/t/1.jpg", db.getBallVideos(11).get(0).getThumbnailUrl());
        assertEquals("Six over long-on", db.getBallVideosJson(11, 1).getJSONObject(0).getString(BallStatisticColumns.VIDEO_TITLE));
    }
}
