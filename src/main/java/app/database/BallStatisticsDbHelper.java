package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvirex.streaming.data.BallStatisticsVideo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import static constants.BallStatisticColumns.*;

/**
 * The device's ball video database: one row per recorded ball with its clip's local path, whether
 * the clip is uploaded to S3 (ball_sequence 1, the flag BallVideoAdapter shows) and whether the ball
 * is synced to the backend.
 */
public class BallStatisticsDbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "ball_statistics.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_BALL_VIDEOS = "ball_videos";
    public static final String IS_SYNCED = "is_synced";

    private static final String[] INTEGER_COLUMNS = {MATCH_ID, TEAM_ID, MATCH_STATISTIC_ID, RUNS, WICKETS, OVER,
            BALL_TYPE, BYES, WIDE_RUNS, NO_BALL_RUNS, BOWLER_ID, BALL_IN_OVER, IS_FOURS, IS_SIXES, TOTAL_BALLS,
            BALLS_IN_OVER, INNINGS, BALL_SEQUENCE, SHOT_TYPE, BATSMAN_TYPE};
    private static final String[] TEXT_COLUMNS = {BALL_NAME, COMMENTARY, VIDEO_URL, THUMBNAIL_URL, VIDEO_TITLE};

    public BallStatisticsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE_BALL_VIDEOS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : INTEGER_COLUMNS) {
            sql.append(", ").append(column).append(" INTEGER");
        }
        for (String column : TEXT_COLUMNS) {
            sql.append(", ").append(column).append(" TEXT");
        }
        sql.append(", " + IS_SYNCED + " INTEGER DEFAULT 0)");
        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BALL_VIDEOS);
        onCreate(db);
    }

    public long insertBallVideo(BallStatisticsVideo ballVideo) {
        return getWritableDatabase().insert(TABLE_BALL_VIDEOS, null, ballVideo.toContentValues());
    }

    /** All balls of the match in the order they were stored. */
    public ArrayList<BallStatisticsVideo> getBallVideos(int matchId) {
        return query(MATCH_ID + " = ?", String.valueOf(matchId));
    }

    /** The match's balls of one inning, as the sync body's array. */
    public JSONArray getBallVideosJson(int matchId, int inning) {
        return toJson(query(MATCH_ID + " = ? AND " + INNINGS + " = ?", String.valueOf(matchId), String.valueOf(inning)));
    }

    /** The match's balls of one inning not yet synced to the backend. */
    public JSONArray getPendingBalls(int matchId, int inning) {
        return toJson(query(MATCH_ID + " = ? AND " + INNINGS + " = ? AND " + IS_SYNCED + " = 0",
                String.valueOf(matchId), String.valueOf(inning)));
    }

    /** Marks the ball whose clip has this file name as uploaded. */
    public void markVideoSynced(String fileName, int matchId) {
        BallStatisticsVideo ballVideo = findByFileName(fileName, matchId);
        if (ballVideo != null) {
            update(ballVideo.getRowId(), matchId, BALL_SEQUENCE);
        }
    }

    /** The local path of the clip with this file name, or null when no ball of the match has it. */
    public String getLocalPath(String fileName, int matchId) {
        BallStatisticsVideo ballVideo = findByFileName(fileName, matchId);
        return ballVideo == null ? null : ballVideo.getVideoUrl();
    }

    public void markBallSynced(int ballId, int matchId) {
        update(ballId, matchId, IS_SYNCED);
    }

    private void update(long ballId, int matchId, String flagColumn) {
        ContentValues values = new ContentValues();
        values.put(flagColumn, 1);
        getWritableDatabase().update(TABLE_BALL_VIDEOS, values, ID + " = ? AND " + MATCH_ID + " = ?",
                new String[]{String.valueOf(ballId), String.valueOf(matchId)});
    }

    private BallStatisticsVideo findByFileName(String fileName, int matchId) {
        for (BallStatisticsVideo ballVideo : getBallVideos(matchId)) {
            if (ballVideo.getVideoUrl() != null && new File(ballVideo.getVideoUrl()).getName().equals(fileName)) {
                return ballVideo;
            }
        }
        return null;
    }

    private ArrayList<BallStatisticsVideo> query(String selection, String... args) {
        ArrayList<BallStatisticsVideo> ballVideos = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_BALL_VIDEOS, null, selection, args, null, null, ID)) {
            while (cursor.moveToNext()) {
                ballVideos.add(new BallStatisticsVideo(cursor));
            }
        }
        return ballVideos;
    }

    private static JSONArray toJson(ArrayList<BallStatisticsVideo> ballVideos) {
        JSONArray array = new JSONArray();
        for (BallStatisticsVideo ballVideo : ballVideos) {
            array.put(ballVideo.toJson());
        }
        return array;
    }
}
