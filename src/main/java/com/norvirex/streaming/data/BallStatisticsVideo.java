/*
 * Carries the data for one ball of a match, with its commentary and clip fields, and moves it
 * between four forms: a JSON object, a database Cursor row, ContentValues for writing a row, and
 * an Android Parcel. The Cursor constructor reads the same BallStatisticColumns keys that
 * toContentValues writes, so stored values come back through the Cursor path. The Parcel
 * constructor and writeToParcel form a matched pair whose field order must stay identical.
 * getIsBoundary and getIsWicket reduce the stored counts to 0 or 1 flags.
 */
package com.norvirex.streaming.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import constants.BallStatisticColumns;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BallStatisticsVideo implements Parcelable{
    /**
     * Filled from the Cursor's ID column or from a Parcel; the JSON constructor leaves it 0.
     * toJson writes it under ID, but toContentValues leaves it out, so it is not among the values
     * that method returns.
     */
    public long rowId;
    public int matchId;
    public int teamId;
    public long matchStatId;
    public int runs;
    public int wickets;
    public int over;
    public int ballTypeId;
    public int byes;
    public int bowlerId;
    public int wideRuns;
    public int noBallRuns;
    public int ballInOver;
    public int batsmanType;
    /**
     * fours and sixes act as flags: getIsBoundary counts the ball only when one of them equals
     * exactly 1.
     */
    public int fours;
    public int sixes;
    public int totalBalls;
    public int ballsInOver;
    public String ballName;
    public int inning;
    public int ballSequence;
    public String commentary;
    /**
     * Not read by the JSON constructor and not written by toJson. It comes from the Cursor's
     * VIDEO_URL column, the Parcel, or setVideoUrl and setVideoPath, and toContentValues stores
     * it.
     */
    public String videoUrl;
    public String thumbnailUrl;
    public String videoTitle;
    /**
     * Like batsmanType, this is not read by the JSON constructor, so it stays 0 there until a
     * setter runs; the Cursor, Parcel, ContentValues and toJson forms all carry it.
     */
    public int shotType;
    /**
     * Uses optInt, optLong and optString, so a missing key gives 0 for numbers and an empty string
     * for text instead of throwing. rowId, videoUrl, shotType and batsmanType are not read here
     * and keep their defaults of 0 or null.
     */
    public BallStatisticsVideo(JSONObject jsonBallStat) {
        matchId = jsonBallStat.optInt(BallStatisticColumns.MATCH_ID);
        teamId = jsonBallStat.optInt(BallStatisticColumns.TEAM_ID);
        // This reads the literal key "pk_matchStatID", whereas the Cursor constructor,
        // toContentValues and toJson use BallStatisticColumns.MATCH_STATISTIC_ID.
        matchStatId = jsonBallStat.optLong("pk_matchStatID");
        runs = jsonBallStat.optInt(BallStatisticColumns.RUNS);
        wickets = jsonBallStat.optInt(BallStatisticColumns.WICKETS);
        over = jsonBallStat.optInt(BallStatisticColumns.OVER);
        bowlerId = jsonBallStat.optInt(BallStatisticColumns.BOWLER_ID);
        ballTypeId = jsonBallStat.optInt(BallStatisticColumns.BALL_TYPE);
        byes = jsonBallStat.optInt(BallStatisticColumns.BYES);
        wideRuns = jsonBallStat.optInt(BallStatisticColumns.WIDE_RUNS);
        noBallRuns = jsonBallStat.optInt(BallStatisticColumns.NO_BALL_RUNS);
        ballInOver = jsonBallStat.optInt(BallStatisticColumns.BALL_IN_OVER);
        fours = jsonBallStat.optInt(BallStatisticColumns.IS_FOURS);
        sixes = jsonBallStat.optInt(BallStatisticColumns.IS_SIXES);
        totalBalls = jsonBallStat.optInt(BallStatisticColumns.TOTAL_BALLS);
        ballsInOver = jsonBallStat.optInt(BallStatisticColumns.BALLS_IN_OVER);
        ballName = jsonBallStat.optString(BallStatisticColumns.BALL_NAME);
        inning = jsonBallStat.optInt(BallStatisticColumns.INNINGS);
        commentary = jsonBallStat.optString(BallStatisticColumns.COMMENTARY);
        ballSequence = jsonBallStat.optInt(BallStatisticColumns.BALL_SEQUENCE);
        this.thumbnailUrl = jsonBallStat.optString(BallStatisticColumns.THUMBNAIL_URL);
        this.videoTitle = jsonBallStat.optString(BallStatisticColumns.VIDEO_TITLE);
    }

    /**
     * Returns whatever the Cursor, the Parcel, setVideoUrl or setVideoPath last stored; an object
     * built from JSON returns null until one of those setters runs.
     */
    public String getVideoUrl() {
        return videoUrl;
    }

    /** The clip's local path is kept in videoUrl, which getLocalPath reads back. */
    public void setVideoPath(String videoPath) {
        this.videoUrl = videoPath;
    }

    public void setBallName(String ballName) {
        this.ballName = ballName;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setTotalBalls(int totalBalls) {
        this.totalBalls = totalBalls;
    }

    public void setNoBallRuns(int noBallRuns) {
        this.noBallRuns = noBallRuns;
    }

    public void setWideRuns(int wideRuns) {
        this.wideRuns = wideRuns;
    }

    public void setMatchStatId(long matchStatId) {
        this.matchStatId = matchStatId;
    }

    public void setRuns(int runs) {
        this.runs = runs;
    }

    public void setBallTypeId(int ballTypeId) {
        this.ballTypeId = ballTypeId;
    }

    public void setSixes(int sixes) {
        this.sixes = sixes;
    }

    public void setFours(int fours) {
        this.fours = fours;
    }

    public void setByes(int byes) {
        this.byes = byes;
    }

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    public void setOver(int over) {
        this.over = over;
    }

    public void setWickets(int wickets) {
        this.wickets = wickets;
    }

    public void setMatchId(int matchId) {
        this.matchId = matchId;
    }

    public void setInning(int inning) {
        this.inning = inning;
    }

    public void setBatsmanType(int batsmanType) {
        this.batsmanType = batsmanType;
    }

    public void setBallsInOver(int ballsInOver) {
        this.ballsInOver = ballsInOver;
    }

    public void setBallInOver(int ballInOver) {
        this.ballInOver = ballInOver;
    }

    public void setShotType(int shotType) {
        this.shotType = shotType;
    }

    public void setBallSequence(int ballSequence) {
        this.ballSequence = ballSequence;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setBowlerId(int bowlerId) {
        this.bowlerId = bowlerId;
    }

    public void setCommentary(String commentary) {
        this.commentary = commentary;
    }

    public String getBallName() {
        return ballName;
    }

    /** The clip's local path (the stream screen's setVideoPath). */
    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * Reads the row at the Cursor's current position, so the caller must first move the cursor
     * onto a row. Every column named here must be in the query's projection, because
     * getColumnIndex returns -1 for an absent column.
     */
    public BallStatisticsVideo(Cursor cursor) {
        setRowId(cursor.getLong(cursor.getColumnIndex(BallStatisticColumns.ID)));
        setMatchId(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.MATCH_ID)));
        setTeamId(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.TEAM_ID)));
        setMatchStatId(cursor.getLong(cursor.getColumnIndex(BallStatisticColumns.MATCH_STATISTIC_ID)));
        setRuns(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.RUNS)));
        setWickets(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.WICKETS)));
        setOver(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.OVER)));
        setBallTypeId(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.BALL_TYPE)));
        setByes(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.BYES)));
        setWideRuns(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.WIDE_RUNS)));
        setNoBallRuns(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.NO_BALL_RUNS)));
        setBowlerId(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.BOWLER_ID)));
        setBallInOver(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.BALL_IN_OVER)));
        setFours(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.IS_FOURS)));
        setSixes(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.IS_SIXES)));
        setTotalBalls(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.TOTAL_BALLS)));
        setBallsInOver(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.BALLS_IN_OVER)));
        setBallName(cursor.getString(cursor.getColumnIndex(BallStatisticColumns.BALL_NAME)));
        setInning(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.INNINGS)));
        setCommentary(cursor.getString(cursor.getColumnIndex(BallStatisticColumns.COMMENTARY)));
        // Because videoUrl is read here but not from JSON, only objects built from a Cursor or a
        // Parcel start with a clip path.
        setVideoUrl(cursor.getString(cursor.getColumnIndex(BallStatisticColumns.VIDEO_URL)));
        setBallSequence(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.BALL_SEQUENCE)));
        setThumbnailUrl(cursor.getString(cursor.getColumnIndex(BallStatisticColumns.THUMBNAIL_URL)));
        setVideoTitle(cursor.getString(cursor.getColumnIndex(BallStatisticColumns.VIDEO_TITLE)));
        setShotType(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.SHOT_TYPE)));
        setBatsmanType(cursor.getInt(cursor.getColumnIndex(BallStatisticColumns.BATSMAN_TYPE)));
    }

    /**
     * Maps every field except rowId, autoBallVideo and videoDuration to its column. The keys are
     * the ones the Cursor constructor reads, so each value put here comes back unchanged when that
     * row is read.
     */
    public ContentValues toContentValues() {
        ContentValues ballStatistics = new ContentValues();
        ballStatistics.put(BallStatisticColumns.MATCH_ID,getMatchId());
        ballStatistics.put(BallStatisticColumns.TEAM_ID,getTeamId());
        ballStatistics.put(BallStatisticColumns.MATCH_STATISTIC_ID,getMatchStatId());
        ballStatistics.put(BallStatisticColumns.RUNS,getRuns());
        ballStatistics.put(BallStatisticColumns.WICKETS,getWickets());
        ballStatistics.put(BallStatisticColumns.OVER,getOver());
        ballStatistics.put(BallStatisticColumns.BALL_TYPE,getBallTypeId());
        ballStatistics.put(BallStatisticColumns.BOWLER_ID,getBowlerId());
        ballStatistics.put(BallStatisticColumns.BYES,getByes());
        ballStatistics.put(BallStatisticColumns.WIDE_RUNS,getWideRuns());
        ballStatistics.put(BallStatisticColumns.NO_BALL_RUNS,getNoBallRuns());
        ballStatistics.put(BallStatisticColumns.BALL_IN_OVER,getBallInOver());
        ballStatistics.put(BallStatisticColumns.IS_FOURS,getFours());
        ballStatistics.put(BallStatisticColumns.IS_SIXES,getSixes());
        ballStatistics.put(BallStatisticColumns.BALLS_IN_OVER,getBallsInOver());
        ballStatistics.put(BallStatisticColumns.TOTAL_BALLS,getTotalBalls());
        ballStatistics.put(BallStatisticColumns.BALL_NAME,getBallName());
        ballStatistics.put(BallStatisticColumns.INNINGS,getInning());
        ballStatistics.put(BallStatisticColumns.COMMENTARY,getCommentary());
        ballStatistics.put(BallStatisticColumns.VIDEO_URL,getVideoUrl());
        ballStatistics.put(BallStatisticColumns.BALL_SEQUENCE,getBallSequence());
        ballStatistics.put(BallStatisticColumns.THUMBNAIL_URL, getThumbnailUrl());
        ballStatistics.put(BallStatisticColumns.VIDEO_TITLE, getVideoTitle());
        ballStatistics.put(BallStatisticColumns.SHOT_TYPE,getShotType());
        ballStatistics.put(BallStatisticColumns.BATSMAN_TYPE,getBatsmanType());

        return ballStatistics;
    }

    /**
     * Writes the same fields as toContentValues, adds ID, and leaves out videoUrl. org.json's put
     * removes a key when the value is null, so a null ballName, commentary, thumbnailUrl or
     * videoTitle is simply absent from the output.
     */
    public JSONObject toJson() {
        JSONObject mContentObject = new JSONObject();
        try {
            mContentObject.put(BallStatisticColumns.ID, getRowId());
            mContentObject.put(BallStatisticColumns.MATCH_ID, getMatchId());
            mContentObject.put(BallStatisticColumns.TEAM_ID, getTeamId());
            mContentObject.put(BallStatisticColumns.MATCH_STATISTIC_ID, getMatchStatId());
            mContentObject.put(BallStatisticColumns.RUNS, getRuns());
            mContentObject.put(BallStatisticColumns.WICKETS, getWickets());
            mContentObject.put(BallStatisticColumns.OVER, getOver());
            mContentObject.put(BallStatisticColumns.BALL_TYPE, getBallTypeId());
            mContentObject.put(BallStatisticColumns.BYES, getByes());
            mContentObject.put(BallStatisticColumns.WIDE_RUNS, getWideRuns());
            mContentObject.put(BallStatisticColumns.NO_BALL_RUNS, getNoBallRuns());
            mContentObject.put(BallStatisticColumns.BOWLER_ID, getBowlerId());
            mContentObject.put(BallStatisticColumns.BALL_IN_OVER, getBallInOver());
            mContentObject.put(BallStatisticColumns.IS_FOURS, getFours());
            mContentObject.put(BallStatisticColumns.IS_SIXES, getSixes());
            mContentObject.put(BallStatisticColumns.BALLS_IN_OVER, getBallsInOver());
            mContentObject.put(BallStatisticColumns.TOTAL_BALLS, getTotalBalls());
            mContentObject.put(BallStatisticColumns.BALL_NAME, getBallName());
            mContentObject.put(BallStatisticColumns.INNINGS, getInning());
            mContentObject.put(BallStatisticColumns.COMMENTARY, getCommentary());
            mContentObject.put(BallStatisticColumns.BALL_SEQUENCE, getBallSequence());
            mContentObject.put(BallStatisticColumns.THUMBNAIL_URL, getThumbnailUrl());
            mContentObject.put(BallStatisticColumns.VIDEO_TITLE, getVideoTitle());
            mContentObject.put(BallStatisticColumns.SHOT_TYPE, getShotType());
            mContentObject.put(BallStatisticColumns.BATSMAN_TYPE, getBatsmanType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mContentObject;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getTotalBalls() {
        return totalBalls;
    }

    /**
     * The value is 0 because the parcel holds only primitives and strings, with no file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getNoBallRuns() {
        return noBallRuns;
    }

    public int getWideRuns() {
        return wideRuns;
    }

    public long getMatchStatId() {
        return matchStatId;
    }

    public int getRuns() {
        return runs;
    }

    public int getBallTypeId() {
        return ballTypeId;
    }

    public int getSixes() {
        return sixes;
    }

    public int getFours() {
        return fours;
    }

    public int getByes() {
        return byes;
    }

    public int getTeamId() {
        return teamId;
    }

    public int getOver() {
        return over;
    }

    public int getWickets() {
        return wickets;
    }

    public int getMatchId() {
        return matchId;
    }

    public int getInning() {
        return inning;
    }

    public int getBatsmanType() {
        return batsmanType;
    }

    public int getBallsInOver() {
        return ballsInOver;
    }

    public int getBallInOver() {
        return ballInOver;
    }

    /**
     * Extra Run adds only noBallRuns and wideRuns; byes are left out. For inning 2, ballName
     * "5.3", totalBalls 33, runs 1, noBallRuns 1 and wideRuns 0, the text is "Inning: 2 | Ball:
     * 5.3 | Over: 33 | Run: 1 | Extra Run: 1 " with a trailing space.
     */
    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "Inning: %s | Ball: %s | Over: %s | Run: %s | Extra Run: %s ",
                inning, ballName, totalBalls, runs, noBallRuns + wideRuns);
    }

    public int getShotType() {
        return shotType;
    }

    public int getBallSequence() {
        return ballSequence;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    /**
     * This write order is the parcel's layout and must match the Parcel constructor read for read.
     * Note that fours and sixes follow over here, not their declaration order. A new field must be
     * added at the same position in both methods. autoBallVideo and videoDuration are not written,
     * so a copy rebuilt from the Parcel has them at 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeInt(matchId);
        dest.writeInt(teamId);
        dest.writeLong(matchStatId);
        dest.writeInt(runs);
        dest.writeInt(wickets);
        dest.writeInt(over);
        dest.writeInt(fours);
        dest.writeInt(sixes);
        dest.writeInt(bowlerId);
        dest.writeInt(ballTypeId);
        dest.writeInt(byes);
        dest.writeInt(wideRuns);
        dest.writeInt(noBallRuns);
        dest.writeInt(ballInOver);
        dest.writeInt(totalBalls);
        dest.writeInt(ballsInOver);
        dest.writeString(ballName);
        dest.writeInt(inning);
        dest.writeInt(ballSequence);
        dest.writeString(commentary);
        dest.writeString(videoUrl);
        dest.writeString(thumbnailUrl);
        dest.writeString(videoTitle);
        dest.writeInt(shotType);
        dest.writeInt(batsmanType);

    }

    /**
     * Required by the Parcelable contract. createFromParcel hands off to the Parcel constructor,
     * and newArray returns a typed array of the requested size.
     */
    public static final Parcelable.Creator<BallStatisticsVideo> CREATOR = new Parcelable.Creator<BallStatisticsVideo>() {
        @Override
        public BallStatisticsVideo createFromParcel(Parcel in) {
            return new BallStatisticsVideo(in);
        }

        @Override
        public BallStatisticsVideo[] newArray(int size) {
            return new BallStatisticsVideo[size];
        }
    };

    public long getRowId() {
        return rowId;
    }

    /**
     * Reads in exactly the order writeToParcel writes. A Parcel carries no field names, so any
     * mismatch shifts every later value onto the wrong field.
     */
    public BallStatisticsVideo(Parcel in) {
        rowId = in.readLong();
        matchId = in.readInt();
        teamId = in.readInt();
        matchStatId = in.readLong();
        runs = in.readInt();
        wickets = in.readInt();
        over = in.readInt();
        fours = in.readInt();
        sixes = in.readInt();
        bowlerId = in.readInt();
        ballTypeId = in.readInt();
        byes = in.readInt();
        wideRuns = in.readInt();
        noBallRuns = in.readInt();
        ballInOver = in.readInt();
        totalBalls = in.readInt();
        ballsInOver = in.readInt();
        ballName = in.readString();
        inning = in.readInt();
        ballSequence = in.readInt();
        commentary = in.readString();
        videoUrl = in.readString();
        thumbnailUrl = in.readString();
        videoTitle = in.readString();
        shotType = in.readInt();
        batsmanType = in.readInt();
    }

    public int getBowlerId() {
        return bowlerId;
    }

    public String getCommentary() {
        return commentary;
    }

    /**
     * autoBallVideo and videoDuration are set only through their setters. No method here reads
     * them, and they are not part of the Parcel, JSON or ContentValues forms.
     */
    public int autoBallVideo;
    public int videoDuration;

    public void setAutoBallVideo(int autoBallVideo) {
        this.autoBallVideo = autoBallVideo;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    /** 1 when the ball went for four or six, else 0. */
    public int getIsBoundary() {
        // With fours 1 and sixes 0 this gives 1, and with both 0 it gives 0. Any other value in
        // either field, such as 2, does not count.
        return fours == 1 || sixes == 1 ? 1 : 0;
    }

    /** 1 when a wicket fell on the ball, else 0. */
    public int getIsWicket() {
        // Any positive count gives 1, so wickets 2 gives 1, while 0 or a negative value gives 0.
        return wickets > 0 ? 1 : 0;
    }
}
