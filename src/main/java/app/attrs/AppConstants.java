package app.attrs;

public class AppConstants {

    /** The one preferences file of the app. */
    public static final String PREFS_NAME = "norvirex_streaming_prefs";

    /** 2 streams through the web-ticker screen, anything else through the stream screen. */
    public static int STREAMING_TYPE = 1;

    /** The match being streamed, set from the match details. */
    public static int teamIdA;
    public static int teamIdB;
    public static int currentInning;

    /** S3 upload details, set from the backend's video upload detail. */
    public static String accessKeyId;
    public static String secretAccessKey;
    public static String bucketName;
    public static String region;
    public static String apiVersion;
}
