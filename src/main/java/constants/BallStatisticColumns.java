/*
 * Holds string constants only and cannot be instantiated. Each constant is one key name, and
 * callers use the constant rather than the literal so the table columns and JSON keys stay spelled
 * alike.
 */
package constants;

/**
 * The keys of one ball's record: the columns of the ball statistics table and the keys of its JSON
 * form (server data, MQTT END_BALL payload and the sync body). BALL_VIDEOS is the sync body's key
 * for the array of balls.
 */
public final class BallStatisticColumns {
    /**
     * The JSON form carries this row id too: the tests read it back from getPendingBalls to tell
     * which ball is still pending.
     */
    public static final String ID = "id";
    public static final String MATCH_ID = "match_id";
    public static final String TEAM_ID = "team_id";
    /**
     * The constant name is longer than its key: the key is "match_stat_id".
     */
    public static final String MATCH_STATISTIC_ID = "match_stat_id";
    public static final String RUNS = "runs";
    public static final String WICKETS = "wickets";
    public static final String OVER = "over";
    /**
     * The key ends in "_id" even though the constant does not.
     */
    public static final String BALL_TYPE = "ball_type_id";
    public static final String BYES = "byes";
    public static final String WIDE_RUNS = "wide_runs";
    public static final String NO_BALL_RUNS = "no_ball_runs";
    public static final String BOWLER_ID = "bowler_id";
    /**
     * Easy to confuse with BALLS_IN_OVER below; the two keys differ by a single letter.
     */
    public static final String BALL_IN_OVER = "ball_in_over";
    /**
     * The constant names IS_FOURS and IS_SIXES are plural, but their keys are singular.
     */
    public static final String IS_FOURS = "is_four";
    public static final String IS_SIXES = "is_six";
    public static final String TOTAL_BALLS = "total_balls";
    public static final String BALLS_IN_OVER = "balls_in_over";
    public static final String BALL_NAME = "ball_name";
    /**
     * Plural constant, singular key "inning"; the tests use it to set a ball's inning.
     */
    public static final String INNINGS = "inning";
    public static final String COMMENTARY = "commentary";
    public static final String VIDEO_URL = "video_url";
    public static final String BALL_SEQUENCE = "ball_sequence";
    public static final String THUMBNAIL_URL = "thumbnail_url";
    public static final String VIDEO_TITLE = "video_title";
    public static final String SHOT_TYPE = "shot_type";
    public static final String BATSMAN_TYPE = "batsman_type";

    /**
     * Not a column of one ball.
     */
    public static final String BALL_VIDEOS = "ball_videos";

    /**
     * Private and empty, so the class serves only as a namespace.
     */
    private BallStatisticColumns() {
    }
}
