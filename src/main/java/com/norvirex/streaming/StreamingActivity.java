package com.norvirex.streaming;

import app.attrs.BattingAdapter;
import app.attrs.BowlingAdapter;
import app.attrs.FallOfWicketAdapter;
import adapter.OverlayAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;
import androidx.recyclerview.widget.RecyclerView;
import com.airbnb.lottie.LottieAnimationView;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.norvirex.streaming.android.view.CircleImageView;
import com.norvirex.streaming.android.view.TextView;
import com.norvirex.streaming.api.response.BaseResponse;
import com.norvirex.streaming.api.response.ErrorResponse;
import com.norvirex.streaming.data.BallStatisticsVideo;
import com.norvirex.streaming.model.FacebookPage;
import com.norvirex.streaming.model.OverlayItem;
import com.norvirex.streaming.model.SponsorModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.pedro.rtplibrary.view.OpenGlView;
import app.network.api.ApiClient;
import app.network.api.ApiResponseCallback;
import overlay.OverlayManager;
import app.ui.AppUtils;
import java.io.File;
import java.util.ArrayList;
import retrofit2.Retrofit;
import app.attrs.AppConstants;
import app.database.BallStatisticsDbHelper;
import app.logging.AppLogger;
import app.network.api.YoutubeLiveApi;
import app.ui.PrefsManager;
import okhttp3.OkHttpClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import butterknife.ButterKnife;
import com.norvirex.streaming.android.view.SquaredImageView;
import com.pedro.encoder.input.video.CameraOpenException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import retrofit2.converter.gson.GsonConverterFactory;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import com.amazonaws.auth.BasicAWSCredentials;
import constants.BallStatisticColumns;
import app.ui.AnalyticsTracker;
import java.io.ByteArrayOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.pedro.encoder.utils.gl.TranslateTo;
import com.norvirex.streaming.api.response.GoLiveStreamRequest;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import adapter.MatchSummaryBattingAdapter;
import adapter.MatchSummaryBowlingAdapter;
import app.ui.InningsData;
import app.ui.MatchScore;
import com.facebook.GraphResponse;
import app.attrs.PlayerAdapter;
import com.norvirex.streaming.model.Player;
import com.norvirex.streaming.model.PlayerSection;
import app.base.BaseActivity;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.norvirex.streaming.api.response.UpdateYoutubeIdRequest;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import com.norvirex.streaming.util.MatchInning;
import com.google.gson.JsonElement;
import attrs.PartnershipAdapter;
import android.text.TextUtils;
import app.ui.BallData;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.norvirex.streaming.model.PartnershipModel;
import java.io.InputStream;
import java.text.DecimalFormat;
import android.text.Html;
import com.pedro.rtplibrary.rtmp.RtmpCamera1;
import com.pedro.rtmp.utils.ConnectCheckerRtmp;
import com.pedro.encoder.input.gl.render.filters.object.ImageObjectFilterRender;
import com.pedro.encoder.input.gl.render.filters.object.GifObjectFilterRender;
import app.adapter.BaseListAdapter;
import app.listener.RecyclerItemClickListener;

public class StreamingActivity extends BaseActivity implements ConnectCheckerRtmp, SurfaceHolder.Callback, View.OnTouchListener,
        Thread.UncaughtExceptionHandler {
    /**
     * Static, so the value is shared by every instance of the activity and outlives it. onCreate
     * overwrites it from the "rtmpUrl" extra, and the publish button refuses to start while it is
     * blank.
     */
    public static String rtmpUrl = "";
    public TextView requiredRunRateText;
    public AmazonS3 s3Client;
    public TextView inningNameText;
    public TransferUtility transferUtility;
    public TextView scoreText;
    public TextView bowlingOversLabel;
    /**
     * Second one-shot flag of BatteryLevelReceiver, paired with batteryLowAlerted. Nothing in this
     * class resets either flag, so each battery alert is published at most once per activity.
     */
    public boolean batteryCriticalAlerted;
    public ImageView liveIndicatorIcon;
    /**
     * Set to true by the back-press confirmation and by TopicMessageReceiver after the second
     * last-sync message.
     */
    public boolean isLive;
    public ImageView bannerImage;
    public TextView liveIndicatorText;
    public ApiClient apiClient;
    public RecyclerView battingList;
    public Retrofit retrofit;
    /**
     * Filled from ground_id on every scoreboard update and sent with tournamentId in the sponsor
     * request.
     */
    public int groundId;
    public RecyclerView bowlersList;
    public Handler uiHandler;
    public RecyclerView fallOfWicketsList;
    public File recordingDir;
    public LinearLayout inningBreakTickerLayout;
    public Button btnEnd;
    public TextView oversLabelText;
    public Button btnPublish;
    public TextView inningBreakTeamScoreText;
    public Button btnReset;
    public TextView inningBreakOverText;
    public TextView bowlingOverLabelText;
    public Button btnSwitchCamera;
    public TextView matchDateTimeText;
    public TextView tvPlayerName;
    public TextView tvMessage;
    /**
     * Broadcast id from the extra_video_id extra. It identifies the broadcast in the go-live,
     * status, end and report requests, and it forms the Facebook Graph path "/" + broadcastId.
     */
    public String broadcastId;
    public LinearLayout tickerLayout;
    /**
     * Match id from the intent. It is part of every request, the local ball-video rows, the S3 key
     * prefix and the message topics the receiver accepts.
     */
    public int matchId;
    public LinearLayout battingLayout;
    public LinearLayout bowlingLayout;
    /**
     * Sent with the end-of-plan request and the streaming-URL updates.
     */
    public int transactionId;
    public HorizontalScrollView horizontalScrollView;
    public String accessToken;
    public LinearLayout sponsorLayout;
    public String udid;
    public LottieAnimationView handAnimationView;
    public String streamUrl;
    public TopicMessageReceiver topicMessageReceiver;
    public String matchType = "";
    /**
     * One of "480p", "720p" or "1080p" as read from the intent. applyVideoFormat turns a blank
     * value into "720p", and the value is also sent in reports and upload-URL requests.
     */
    public String resolution;
    public int toss;
    Button btnScore;
    public TextView tvTitle;
    public OpenGlView glView;
    public TextView tvScore;
    public TextView infoLabel;
    public ZoomControls zoomControls;
    public TextView batsman1Text;
    public TextView batsman2Text;
    /**
     * Baseline that scoreChecker compares the over label against. It is set by scoreChecker itself
     * and by updateInningViews on updates that are not ticker updates.
     */
    public String lastInningScore;
    public TextView batsman1ScoreText;
    /**
     * Whole-over part of the last over that triggered the end-of-over scorecard, for example "12"
     * after the label read "12.0". It stops the same completed over from triggering the scorecard
     * twice.
     */
    public String lastOver;
    public TextView batsman2ScoreText;
    /**
     * Metadata of the ball whose clip is being recorded. It is built on END_BALL, and the record
     * button's stop branch reads its boundary and wicket flags to decide whether the clip is kept.
     */
    public BallStatisticsVideo ballVideo;
    ImageView imgPlayerBowler;
    ImageView imgPlayerProfile;
    ImageView ivBoundary;
    CircleImageView ivMatchPreviewTeamALogo;
    CircleImageView ivMatchPreviewTeamBLogo;
    public TextView inningText;
    public TextView thisOverText;
    public TextView extrasText;
    public BattingAdapter battingAdapter;
    LinearLayout layBatsmanCareer;
    LinearLayout layBoundary;
    LinearLayout layBowlercareer;
    LinearLayout layMatchPreview;
    LinearLayout layMatchSummary;
    LinearLayout layMatchSummaryTeamA;
    LinearLayout layMatchSummaryTeamB;
    RelativeLayout layOverlay;
    LinearLayout layOverlayOptions;
    LinearLayout layPartnership;
    LinearLayout layPlayingXI;
    public TextView bowlerName;
    public BowlingAdapter bowlingAdapter;
    public TextView bowlerFigures;
    public FallOfWicketAdapter fallOfWicketsAdapter;
    /**
     * Receiver registered for intent_filter_mqtt_data. The reset button unregisters it and
     * registers a fresh instance four seconds later.
     */
    public TopicMessageReceiver connectionReceiver;
    public TextView currentRunRateText;
    /**
     * Holds the dialog returned by showRetryDialog. The status polls check it for null before
     * showing that dialog.
     */
    public Dialog alertDialog;
    public LinearLayout layMatch;
    public LinearLayout layLoading;
    public OverlayAdapter overlayOptionsAdapter;
    RecyclerView recyclerPartnership;
    RecyclerView recyclerViewOverlayOptions;
    RecyclerView recyclerViewPlayingXITeamA;
    RecyclerView recyclerViewPlayingXITeamB;
    RecyclerView rvMatchSummaryTeamABatting;
    RecyclerView rvMatchSummaryTeamABowling;
    RecyclerView rvMatchSummaryTeamBBatting;
    RecyclerView rvMatchSummaryTeamBBowling;
    public TextView bowlingTeamNameText;
    public TextView bowlingInningText;
    public FacebookPage facebookPage;
    TextView tvBatsmanCareerPlayerAverage;
    TextView tvBatsmanCareerPlayerFifties;
    TextView tvBatsmanCareerPlayerHighestRuns;
    TextView tvBatsmanCareerPlayerHundreds;
    TextView tvBatsmanCareerPlayerInnings;
    TextView tvBatsmanCareerPlayerMatches;
    TextView tvBatsmanCareerPlayerName;
    TextView tvBatsmanCareerPlayerRole;
    TextView tvBatsmanCareerPlayerRuns;
    TextView tvBatsmanCareerPlayerStrikeRate;
    TextView tvBowlerCareerPlayer3Wickets;
    TextView tvBowlerCareerPlayerAverage;
    TextView tvBowlerCareerPlayerBestBowling;
    TextView tvBowlerCareerPlayerEconomy;
    TextView tvBowlerCareerPlayerInnings;
    TextView tvBowlerCareerPlayerMatches;
    TextView tvBowlerCareerPlayerName;
    TextView tvBowlerCareerPlayerRole;
    TextView tvBowlerCareerPlayerWickets;
    TextView tvExtrasPartnership;
    TextView tvImpact;
    TextView tvInningPartnership;
    TextView tvMatchPreviewGroundAndCity;
    TextView tvMatchPreviewOvers;
    TextView tvMatchPreviewTeamAName;
    TextView tvMatchPreviewTeamBName;
    TextView tvMatchPreviewTournamentName;
    TextView tvMatchSummaryTeamAName;
    TextView tvMatchSummaryTeamAOver;
    TextView tvMatchSummaryTeamAScore;
    TextView tvMatchSummaryTeamBName;
    TextView tvMatchSummaryTeamBOver;
    TextView tvMatchSummaryTeamBScore;
    TextView tvMatchSummaryTournamentName;
    TextView tvMatchSummaryWonBy;
    TextView tvOversPartnership;
    TextView tvOversPartnershipLabel;
    TextView tvPlayingXITeamAName;
    TextView tvPlayingXITeamBName;
    TextView tvPlayingXITournamentName;
    TextView tvPoorConnection;
    TextView tvPower;
    TextView tvScorePartnership;
    TextView tvTeamNamePartnership;
    TextView tvTwist;
    TextView tvVelocity;
    public TextView overlayScoreText;
    public TextView teamAHeaderText;
    /**
     * A single shared slot for the progress dialog. Each flow overwrites it, so a later dismiss
     * call closes whichever dialog was assigned last.
     */
    public Dialog progressDialog;
    View viewPlayerOfTheMatch;
    public TextView teamBHeaderText;
    public String streamId;
    public TextView bowlingScoreText;
    public String streamName;
    public TextView bowlingOversText;
    public TextView bowlingExtrasText;
    /**
     * Local store of ball clips and their sync state. It is read by syncBallsToServer and updated
     * when uploads complete.
     */
    public BallStatisticsDbHelper ballSyncManager;
    /**
     * Each handler below is created during construction with the no-argument constructor, so it
     * binds to the main looper. Each one carries one kind of delayed task, and a poll is cancelled
     * by removing its runnable from the matching handler.
     */
    public Handler mainHandler = new Handler();
    public Handler rotateHandler = new Handler();
    public Handler reconnectHandler = new Handler();
    public Handler overlayHandler = new Handler();
    public Handler goLiveHandler = new Handler();
    public Handler sponsorHandler = new Handler();
    public Handler scoreCheckHandler = new Handler();
    /**
     * Holds match_event_type only on the update where it changed; on any other update it is "".
     * This makes the inning-break handling run once per change.
     */
    public String currentEventType = "";
    /**
     * Last event type seen. updateScoreboard compares it with each new payload to decide whether
     * currentEventType is set or cleared.
     */
    public String lastEventType = "";
    /**
     * Non-blank once the payload carries a match result. It takes priority in the capture branches
     * and keeps scoreChecker from reporting a stuck ticker.
     */
    public String matchResult = "";
    public int currentRuns = 0;
    /**
     * Written into the record of each kept ball clip.
     */
    public int ballSequence = 0;
    /**
     * Position in sponsors of the logo shown last. sponsorRotator advances it.
     */
    public int currentSponsorIndex = 0;
    public ArrayList<SponsorModel> sponsors = new ArrayList<>();
    public int refreshCounter = 0;
    /**
     * When 0, a match result (and, under the bitrateKbps condition, an inning break) ends the
     * stream through endLiveStreamByJson instead of showing overlays. The value comes from the
     * extra_is_official extra.
     */
    public int isOfficial = 1;
    public boolean matchEnded = false;
    public String testVideoPath = Environment.getExternalStorageDirectory().getPath() + "/test.mp4";
    public int inningNumber = 1;
    /**
     * Moves to the next sponsor and wraps to 0; with three sponsors the index runs 1, 2, 0, 1. It
     * draws only during an inning break. Outside one the index still advances, but nothing is
     * shown and nothing re-queues the rotation.
     */
    public Runnable sponsorRotator = new Runnable() {
        @Override
        public void run() {
            if (++currentSponsorIndex >= sponsors.size()) {
                currentSponsorIndex = 0; // loop again
            }
            if (currentEventType.equalsIgnoreCase("INNING-BREAK")) {
                showSponsors(sponsors, sponsors.get(currentSponsorIndex));
            }
        }
    };
    /**
     * Receives every GIF filter that showRawAnimation puts on the stream.
     */
    public OverlayManager eventTracker = new OverlayManager();
    public int zoomLevel = 0;
    public boolean ballInProgress = false;
    /**
     * One-shot flag so a stuck ticker is reported once. It clears as soon as a check finds the
     * label changed.
     */
    public boolean isScoreStale = false;
    public boolean isMiniScoreShown = false;
    public Gson gson = new GsonBuilder().create();
    public int selectedOverlayIndex = -1;
    /**
     * Menu entries built once by initOverlayOptions when the menu first opens. The click handler
     * looks each one up by adapter position.
     */
    public ArrayList<OverlayItem> overlayItems = new ArrayList<>();
    /**
     * Counts goLiveChecker runs. goLiveStream starts the checker only while this is still 0.
     */
    public int goLiveAttempt = 0;

    // Every ten minutes, reports the ticker as stuck when no ball or event is pending and the overs have not changed.
    public Runnable scoreChecker = new Runnable() {
        public void run() {
            if (isFinishing()) return;
            // Example: if the over label reads "14.3" at two checks ten minutes apart with no
            // result and no fresh event, the ticker is reported as stuck. Any change in the label
            // resets the baseline.
            if (AppUtils.isBlank(matchResult) && AppUtils.isBlank(currentEventType)
                    && infoLabel.getText().toString().equalsIgnoreCase(lastInningScore)) {
                AppLogger.log("Score not updated");
                if (!isScoreStale) {
                    isScoreStale = true;
                    sendEventEmail("TICKER_NOT_UPDATING");
                }
            } else {
                isScoreStale = false;
                lastInningScore = infoLabel.getText().toString();
                AppLogger.log("Score updated");
            }
            // Re-posts itself after every run, stuck or not. The loop ends only when the activity
            // is finishing or onBackPressed removes it from scoreCheckHandler.
            scoreCheckHandler.postDelayed(scoreChecker, 600000);
        }
    };
    public Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            hideOverlayOptions();
        }
    };
    public Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            goLiveStream();
        }
    };

    // Reports each failed attempt to go live; the check is repeated a minute later for the first two attempts.
    public Runnable goLiveChecker = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                goLiveAttempt++;
                // Clears any copy still queued so that at most one check stays pending after this
                // run.
                goLiveHandler.removeCallbacks(goLiveChecker);
                int attempt = goLiveAttempt;
                // Timeline when the indicator never turns live: goLiveStream posts the first check
                // at 60 s, attempt 1 reports and re-checks at 120 s, attempt 2 reports and
                // re-checks at 180 s, and attempt 3 reports once more without scheduling again.
                // Attempts beyond 3 do nothing.
                if (attempt != 1) {
                    if (attempt != 2) {
                        if (attempt == 3 && !liveIndicatorText.getText().toString()
                                .equals(getString(R.string.tab_live))) {
                            sendEventEmail("DIDN\u2019T_GO_LIVE_3_ATTEMPT");
                        }
                    } else if (!liveIndicatorText.getText().toString()
                            .equals(getString(R.string.tab_live))) {
                        sendEventEmail("DIDN\u2019T_GO_LIVE_2_ATTEMPT");
                        goLiveHandler.postDelayed(goLiveChecker, 60000L);
                    }
                } else if (!liveIndicatorText.getText().toString()
                        .equals(getString(R.string.tab_live))) {
                    sendEventEmail("DIDN\u2019T_GO_LIVE_1_ATTEMPT");
                    goLiveHandler.postDelayed(goLiveChecker, 60000L);
                }
            }
        }
    };
    public Runnable statusUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                checkYoutubeStreamStatus();
            }
        }
    };
    /**
     * Ball id of the last wicket that was animated. A wicket update with the same ball id is
     * skipped, so repeated payloads animate once.
     */
    public String lastWicketBallId = "";
    public String lastBowlerId = "";
    /**
     * Placeholder names that showMatchDetails and updateScoreboard replace with names from the
     * payload.
     */
    public String teamAName = "teamA";
    public String teamBName = "teamB";
    /**
     * Starts as the creation time in milliseconds, as a string. It is replaced by the formatted
     * start time once match info arrives.
     */
    public String matchStartTime = String.valueOf(System.currentTimeMillis());
    /**
     * Defaults for prepareVideo. applyVideoFormat assigns all three fields in every branch, so the
     * values actually used come from the resolution.
     */
    public int videoWidth = 1280;
    public int videoHeight = 720;
    public int videoBitrate = 1228800;
    public int retryCount = 0;
    /**
     * Blank until the first healthy Facebook check stores permalink_url. While it is blank, that
     * check also sends sendVideoUploadUrl, so the URL is reported once.
     */
    public String facebookUrl = "";
  public Button btnRecord;
  public Button btnMute;

  public RecyclerView batsmenList;
  public TextView oversText;

  public LinearLayout layMatchDetails;
  public TextView inningBreakStatementText;
  public LinearLayout controlsLayout;
  public BroadcastReceiver batteryReceiver;

  public HorizontalScrollView inningScroll;

  //endregion

  //region State Variables
  public YoutubeLiveApi apiService;
  /**
   * Handler for restoring the ticker after a menu panel. The menu click cancels everything pending
   * on it and replaces it, so an earlier panel's restore cannot override a newer pick.
   */
  public Handler captureHandler;
  public int currentInning;

  /**
   * Camera, encoder and RTMP client in one object. Its isStreaming() and isRecording() states
   * drive most of the branches in this class.
   */
  public RtmpCamera1 rtmpCamera;
  /**
   * First read from an intent extra, then replaced by tournament_id on every scoreboard update. A
   * positive value turns on sponsor fetching and the inning-break sponsor path.
   */
  public int tournamentId;
  public int firstSponsorIndex = 0;
  public int enableVideoAnalyst = 1;
  public String ballVideoId;

  /**
   * Compared with 1 in the inning-break checks for unofficial streams. It starts at 0.
   */
  public int bitrateKbps = 0;

  public boolean batteryLowAlerted;
  /**
   * Carries refreshRunnable, the Facebook status poll.
   */
  public Handler retryHandler = new Handler();
  public Handler retryHandler2 = new Handler();
    public TextView batsmenTeamNameText;
    public TextView battingOversLabel;
    public TextView battingExtrasText;
    /**
     * YouTube status poll. It runs on mainHandler and is re-posted by checkYoutubeStreamStatus.
     */
    public Runnable overlayRunnable = new Runnable() {
        @Override
        public void run() {
            checkYoutubeStreamStatus();
        }
    };
    /**
     * Facebook status poll. It is re-posted by checkFacebookStreamStatus on retryHandler.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            checkFacebookStreamStatus();
        }
    };
    /**
     * Go-live poll run on reconnectHandler. It calls goLiveStream again unless the activity is
     * finishing.
     */
    public Runnable recordingStopTask = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing())
                goLiveStream();
        }
    };
    public TextView tvBatsmanOneName;
    public TextView tvBatsmanTwoName;
    public TextView tvBowlerName;
    public TextView tvBowlerFigures;
    public TextView tvTeamAName;
    public TextView tvTeamBName;
    public TextView tvTarget;
    public TextView tvRunRate;
    public TextView tvRequiredRunRate;
    public TextView tvBatsmanOneScore;
    public TextView tvBatsmanTwoScore;
    public TextView tvLastBalls;
    public TextView tvMatchStatus;
    public TextView tvTournamentName;
    public LinearLayout layBottomBar;
    public TextView tvSponsorTitle;
    public TextView tvLiveTime;
    public boolean isHdSelected = false;
    public LinearLayout infoBar;
    public TextView titleText;

    public TextView battingTeamNameText;
    public TextView bowlerText;
    public TextView runsText;
    public TextView ballsText;
    public String battingTeamName;
    public int currentPlayerRoleIndex;
    public TextView runRateText;
    public TextView tvRunsOverlay;
    public TextView tvOversOverlay;
    public TextView tvOversLabelOverlay;
    public TextView tvWicketsOverlay;
    public ImageView ivAction;
    public Button btnOption;
    public TextView tvStatus;
    public int streamMode;
    public TextView tvSubtitle;
    public TextView tvDetails;
    public TextView tvSummary;
    public TextView tvFooter;
    public FallOfWicketAdapter fallOfWicketAdapter;
    public LinearLayout layScorecardDetails;
    public TextView tvBattingTeam;
    public TextView tvBowlingTeam;
    public TextView tvInningOverlay;
    public TextView tvRuns;
    /**
     * Cleared on each START_BALL. On END_BALL, a non-blank value makes the ball row be stored
     * right away.
     */
    public String ballVideoPath;
    public TextView tvWickets;
    /**
     * Both handlers are built with the activity, so posted runnables run on the thread that
     * created it. reconnectHandler carries every status poll.
     */
    public int ballVideoDuration = 0;
    public int cameraFacing = 1;
    public int pageIndex = 1;
    /**
     * True between START_BALL (or a non-streaming record start) and the end of the clip. END_BALL
     * is ignored while it is false.
     */
    public boolean isBallInProgress = false;
    /**
     * True after the user pauses or ends the stream. onDisconnectRtmp reports an automatic pause
     * only when it is false, then clears it.
     */
    public boolean isPaused = false;
    /**
     * Stays -1 until a START_BALL command carries is_auto_ball_video. The value is then copied
     * into each ball record built on END_BALL.
     */
    public int autoBallVideo = -1;
    public boolean isOfficialFlag;
    public TextView teamNameText, teamScoreText, teamOversText, strikerText, nonStrikerText;
    public int selectedOverlayPosition;
    public TextView tvInningText;
    public TextView tvInningDesc;
    public String host;
    public TextView liveText;
    public OverlayAdapter overlayAdapter;
    public TextView eventText;
    public Handler handler = new Handler();
    /**
     * Counts last-sync messages since the last ticker message. Two in a row unsubscribe from
     * scores.
     */
    public int countSyncStartedStreaming = 0;


    /**
     * Posts an event report with the current match id, stream and broadcast ids, score, overs,
     * network type and resolution. Only BACK_WITHOUT_GO_LIVE shows a progress dialog and closes
     * the screen when the reply arrives; every other event only logs the outcome.
     */
    public final void sendEventEmail(String sendEmailEventFor) {
        if (sendEmailEventFor.equalsIgnoreCase("BACK_WITHOUT_GO_LIVE")) {
            progressDialog = AppUtils.showCustomProgressDialog(StreamingActivity.this, true);
        }
        AppLogger.log("Match Id  " + matchId);

        JsonObject params = new JsonObject();
        params.addProperty("match_id", matchId);
        params.addProperty("event", sendEmailEventFor);
        params.addProperty("stream_id", streamId);
        params.addProperty("broadcast_id", broadcastId);
        // Score and overs are read from the visible ticker text when the report is sent, so the
        // report shows what viewers currently see.
        params.addProperty("score", tvScore.getText().toString());
        params.addProperty("overs", infoLabel.getText().toString());
        params.addProperty("connection_type", AppUtils.getNetworkType(StreamingActivity.this));
        params.addProperty("resolution", resolution);

        AppLogger.log("send email request " + params);
        ApiClient.request("email_send", NorviRexStreaming.apiService.sendReportInMail(udid, accessToken, params), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse err, BaseResponse res) {
                if (progressDialog != null) {
                    AppUtils.dismissDialogSafely(progressDialog);
                }
                // For this event the screen closes whether or not the request failed, and the
                // return skips the response logging. An active stream is ended through
                // stopLocalRecording; otherwise RESULT_OK is set first.
                if (sendEmailEventFor.equalsIgnoreCase("BACK_WITHOUT_GO_LIVE")) {
                    if (rtmpCamera.isStreaming()) {
                        stopLocalRecording(true, true, null);
                    } else {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    return;
                }

                if (err != null) {
                    AppLogger.log("email_send err " + err);
                } else {
                    AppLogger.log("email_send response " + res);
                }
            }
        });
    }

  /**
   * Reads the stream and match settings from the intent, finds the views, and creates the camera
   * on the GL view. It wires every button, registers the battery and score receivers, and starts
   * the status check for the stored channel. The surface callbacks later start the stream
   * automatically.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fullscreen plus keep-screen-on, so the display does not sleep during a long broadcast.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.activity_streaming);
    // The screen is locked to landscape, so the ticker and panel sizes used for the overlay scales
    // are landscape sizes.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    ButterKnife.bind(this);

    getSupportActionBar().hide();

    // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current battery
    // state at once. A battery that is already low raises the first alert at start-up.
    batteryReceiver = new BatteryLevelReceiver();
    try {
      registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Ball clips and full-match recordings are saved in a NorviRexVideo folder under the
    // app-specific Pictures directory.
    String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "NorviRexVideo" + File.separator;
    recordingDir = new File(path);
    // mkdir creates only the last folder; its boolean result is only logged.
    if (!recordingDir.exists()) {
      AppLogger.log("Make Norvirex dir " + recordingDir.mkdir());
    }

    rtmpUrl = getIntent().getStringExtra("rtmpUrl");
    AppLogger.log("rtmpUrl "+ rtmpUrl);

    // getExtras() must be non-null here. Missing int extras read as 0 and missing strings as null.
    matchId = getIntent().getExtras().getInt("matchId");
    accessToken = getIntent().getExtras().getString("accessToken");
    udid = getIntent().getExtras().getString("udid");
    streamName = getIntent().getExtras().getString("extra_stream_name");
    isOfficial = getIntent().getExtras().getInt("extra_is_official");
    // An explicit default of 0 is used when the extra is absent.
    enableVideoAnalyst = getIntent().getExtras().getInt("extra_enable_video_analyst", 0);
    transactionId = getIntent().getExtras().getInt("extra_transaction_id");
    AppLogger.log("transactionId "+transactionId);
    currentInning = getIntent().getExtras().getInt("current_inning");
    tournamentId = getIntent().getExtras().getInt("extra_streaming_purchased_plan_inning");
    resolution = getIntent().getExtras().getString("extra_stream_resolution");
    streamId = getIntent().getExtras().getString("extra_stream_id");
    broadcastId = getIntent().getExtras().getString("extra_video_id");
    // A non-null page switches the Facebook status and end calls to the page's access token.
    if (getIntent().hasExtra("extra_facebook_page")) {
      facebookPage = getIntent().getParcelableExtra("extra_facebook_page");
    }
    // Must run after resolution is read, because it turns that string into the encoder size and
    // bitrate.
    applyVideoFormat();
    AppLogger.log("ID Youtube is " + broadcastId);
    AppLogger.log("format " + resolution);
    glView = findViewById(R.id.surfaceView);
    btnEnd = findViewById(R.id.end);
    btnPublish = findViewById(R.id.publish);
    btnSwitchCamera = findViewById(R.id.swCam);
    btnRecord = findViewById(R.id.record);
    btnMute = findViewById(R.id.mute);
    btnReset = findViewById(R.id.btnReset);
    tvTitle = findViewById(R.id.tvTeamAName);
    tvScore = findViewById(R.id.tvTeamAScore);
    infoLabel = findViewById(R.id.tvTeamAOver);
    currentRunRateText = findViewById(R.id.tvCurrentRunRate);
    requiredRunRateText = findViewById(R.id.tvRequiredRunRate);
    inningNameText = findViewById(R.id.tvInningName);
    thisOverText = findViewById(R.id.tvThisOver);
    batsman1Text = findViewById(R.id.tvBat1);
    batsman2Text = findViewById(R.id.tvBat2);
    batsman1ScoreText = findViewById(R.id.tvBat1Score);
    batsman2ScoreText = findViewById(R.id.tvBat2Score);
    bowlerName = findViewById(R.id.tvBowl);
    bowlerFigures = findViewById(R.id.tvBowlScore);
    tickerLayout = findViewById(R.id.layTicker);
    inningScroll = (HorizontalScrollView) findViewById(R.id.scroll);
    zoomControls = findViewById(R.id.zoomControl);

    battingLayout = findViewById(R.id.layScorecard);
    bowlingLayout = findViewById(R.id.layBowlingScorecard);
    overlayScoreText = findViewById(R.id.tvTeamName);
    bowlingTeamNameText = findViewById(R.id.tvTeamNameBowling);
    extrasText = findViewById(R.id.tvExtras);
    oversText = (TextView) findViewById(R.id.tvOvers);
    oversLabelText = (TextView) findViewById(R.id.tvOversLabel);
    scoreText = findViewById(R.id.tvScore);
    bowlingExtrasText = findViewById(R.id.tvExtrasBowling);
    bowlingOversText = (TextView) findViewById(R.id.tvOversBowling);
    bowlingOversLabel = (TextView) findViewById(R.id.tvOversBowlingLabel);
    bowlingScoreText = findViewById(R.id.tvScoreBowling);
    inningText = findViewById(R.id.tvInning);
    bowlingInningText = findViewById(R.id.tvInningBowling);
    // The scorecard cards' views under the names setScorecardData fills them by.
    layScorecardDetails = bowlingLayout;
    tvBattingTeam = overlayScoreText;
    tvBowlingTeam = bowlingTeamNameText;
    tvRuns = scoreText;
    tvWickets = findViewById(R.id.tvWickets);
    tvInningOverlay = bowlingInningText;
    tvRunsOverlay = bowlingScoreText;
    tvWicketsOverlay = findViewById(R.id.tvWicketsBowling);
    tvOversOverlay = bowlingOversText;
    tvOversLabelOverlay = bowlingOversLabel;

    bannerImage = (SquaredImageView) findViewById(R.id.ivBannerViewFull);
    liveIndicatorIcon = (ImageView) findViewById(R.id.ivLiveIndicator);
    liveIndicatorText = (TextView) findViewById(R.id.tvLiveIndicator);
    layLoading = (LinearLayout) findViewById(R.id.layIndicator);

    batsmenList = (RecyclerView) findViewById(R.id.recyclerBatsmen);
    bowlersList = (RecyclerView) findViewById(R.id.recyclerBowlers);
    fallOfWicketsList = (RecyclerView) findViewById(R.id.recyclerFallOfWickets);

    bowlingOverLabelText = (TextView) findViewById(R.id.tvBowlingOverLabel);

    teamAHeaderText = (TextView) findViewById(R.id.tvTeamNameA);
    teamBHeaderText = (TextView) findViewById(R.id.tvTeamNameB);
    matchDateTimeText = (TextView) findViewById(R.id.tvMatchDateTime);
    layMatchDetails = (LinearLayout) findViewById(R.id.layUpcomingTicker);
    layMatch = (LinearLayout) findViewById(R.id.layLiveTicker);

    inningBreakStatementText = (TextView) findViewById(R.id.tvInningBreakStatement);
    inningBreakOverText = (TextView) findViewById(R.id.tvTeamOverInningBreak);
    inningBreakTeamScoreText = (TextView) findViewById(R.id.tvTeamNameScoreInningBreak);
    inningBreakTickerLayout = (LinearLayout) findViewById(R.id.layInningBreakTicker);
    controlsLayout = (LinearLayout) findViewById(R.id.layZoomInto);
    handAnimationView = (LottieAnimationView) findViewById(R.id.lottieHand);

    LinearLayoutManager battingLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    batsmenList.setLayoutManager(battingLayoutManager);

    LinearLayoutManager bowlersLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    bowlersList.setLayoutManager(bowlersLayoutManager);

    // This activity is passed as the ConnectCheckerRtmp, so the connection callbacks below arrive
    // here. The surface callback added next is what starts and stops the stream with the view.
    rtmpCamera = new RtmpCamera1(glView, this);
    rtmpCamera.setLogs(false);
    glView.getHolder().addCallback(this);
    glView.setOnTouchListener(this);

    // Starts in the waiting state. goLiveChecker and onBackPressed compare this text with the
    // tab_live string to decide whether the stream counts as live.
    liveIndicatorText.setText(R.string.waiting);
    liveIndicatorIcon.setBackgroundResource(R.drawable.animated_waiting);
    AnimationDrawable frameAnimation = (AnimationDrawable) liveIndicatorIcon.getBackground();
    frameAnimation.start();

    handAnimationView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        controlsLayout.setVisibility(View.GONE);
      }
    });
    zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        rtmpCamera.zoomIn();
      }
    });
    zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        rtmpCamera.zoomOut();
      }
    });

    // The S3 client exists only after the credentials request answers, so ball-clip uploads depend
    // on that reply.
    ballSyncManager = new BallStatisticsDbHelper(this);
    fetchS3Credentials();

    // Connects the match message client before the receiver below is registered. The reset button
    // repeats the same disconnect and connect pair.
    NorviRexStreaming.getInstance().connect(matchId);
    // The button toggles between starting and pausing, based on isStreaming(). The label changes
    // to "pause" or "resume" to match, and other code reads that label as state.
    btnPublish.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

        if (!AppUtils.isBlank(rtmpUrl)) {
          if (!rtmpCamera.isStreaming()) {
            // && binds tighter than ||, so when isRecording() is true the prepareAudio() and
            // prepareVideo(width, height, bitrate) preparation is skipped entirely.
            if (rtmpCamera.isRecording() || rtmpCamera.prepareAudio() && rtmpCamera.prepareVideo(videoWidth,
                videoHeight, videoBitrate)) {

              // Logs the width, height and bitrate chosen by applyVideoFormat, for example
              // 1280,720,1536000 for 720p.
              AppLogger.log("he-wi " + videoWidth+","+videoHeight+","+videoBitrate);
              // "pause" marks a running stream. surfaceCreated re-clicks only on "start", and the
              // status polls skip the inactive warning only on "resume".
              btnPublish.setText("pause");
              rtmpCamera.startStream(rtmpUrl);
              btnPublish.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause_icon, 0, 0, 0);

              layLoading.setVisibility(View.VISIBLE);

              isPaused = false;

              // The dialog is re-shown only when one already exists and is hidden. A null dialog
              // leaves both the dialog and the indicator unchanged.
              if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog = AppUtils.showCustomProgressDialog(StreamingActivity.this, true);
                liveIndicatorText.setText(R.string.waiting);
                liveIndicatorText.setTextColor(ContextCompat.getColor(StreamingActivity.this, R.color.white));
                liveIndicatorIcon.setBackgroundResource(R.drawable.animated_waiting);
                AnimationDrawable frameAnimation = (AnimationDrawable) liveIndicatorIcon.getBackground();
                frameAnimation.start();
              }

              // Local recording starts five seconds after the stream. By then isStreaming() is
              // true, so startLocalRecording skips preparing the encoders a second time.
              new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                  startLocalRecording();
                }
              }, 5000);

              // Channel 1 reports the broadcast id and loads the score. Channel 2 polls Facebook
              // and hides the button, so a Facebook stream cannot be paused here. Any other value
              // asks the backend to go live and loads the score.
              if (PrefsManager.open(StreamingActivity.this, AppConstants.PREFS_NAME).getInt("pref_key_channel_number") == 1) {
                uploadYoutubeId();
                getMiniScore(false);
              } else if (PrefsManager.open(StreamingActivity.this, AppConstants.PREFS_NAME).getInt("pref_key_channel_number") == 2) {
                checkFacebookStreamStatus();
                btnPublish.setVisibility(View.GONE);
              } else {
                goLiveStream();
                getMiniScore(false);
              }
            } else {
              Toast.makeText(StreamingActivity.this, "Error preparing stream, This device cant do it", Toast.LENGTH_SHORT).show();
            }
          } else {

            // Pausing stops the stream and also any full-match recording. The recording dialog may
            // appear, but the screen stays open.
            isPaused = true;
            btnPublish.setText("resume");
            rtmpCamera.stopStream();
            btnRecord.setText("record");
            btnPublish.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_resume, 0, 0, 0);

            layLoading.setVisibility(View.GONE);

            // Passing false and false keeps the activity open and leaves the result unset.
            stopLocalRecording(false, false, null);
          }
        } else {
          Toast.makeText(StreamingActivity.this, getString(R.string.error_rtmp_url_blank), Toast.LENGTH_SHORT).show();
        }
      }
    });

    btnSwitchCamera.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        try {
          rtmpCamera.switchCamera();
        } catch (CameraOpenException e) {
          Toast.makeText(StreamingActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
      }
    });

    // Ending asks for confirmation first. What happens next depends on the stored channel number.
    btnEnd.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            switch (which){
              case DialogInterface.BUTTON_POSITIVE:
                //Yes button clicked
                dialog.dismiss();
                isPaused = true;

                // Channel 1 closes the screen itself and returns the broadcast id with
                // extra_is_match_end.
                if (PrefsManager.open(StreamingActivity.this, AppConstants.PREFS_NAME).getInt("pref_key_channel_number") == 1) {
                  Intent intent = new Intent();
                  intent.putExtra("extra_video_id", broadcastId);
                  intent.putExtra("extra_is_match_end", true);
                  matchEnded = true;
                  // While recording, stopLocalRecording receives the result intent. Otherwise the
                  // result is set here and the activity finishes at once.
                  if (rtmpCamera.isRecording()) {
                    stopLocalRecording(true, true, intent);
                  } else {
                    // getParent() is non-null only when this activity is embedded in another one.
                    // The result must then go to the parent.
                    if (getParent() == null) {
                      setResult(Activity.RESULT_OK, intent);
                    } else {
                      getParent().setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                  }
                } else if (PrefsManager.open(StreamingActivity.this, AppConstants.PREFS_NAME).getInt("pref_key_channel_number") == 2) {
                  // Facebook needs the Graph API end call; other non-YouTube channels use the
                  // backend end call.
                  endFacebookLive();
                } else {
                  endLiveStream();
                }
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                dialog.dismiss();
                break;
            }
          }
        };

        AppUtils.showCustomAlertDialog(StreamingActivity.this, getString(R.string.end_live_stream),
            getString(R.string.are_you_sure_end_video_stream), getString(R.string.yes), getString(R.string.no),
            dialogClickListener, true);
      }
    });

    btnMute.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The label decides the action. Muting happens at once, while unmuting goes through a
        // confirmation dialog.
        if (btnMute.getText().toString().equalsIgnoreCase(getString(R.string.mute))) {
          rtmpCamera.disableAudio();
          btnMute.setText(getString(R.string.un_mute));
          btnMute.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mute_icon, 0, 0, 0);
        } else if (btnMute.getText().toString().equalsIgnoreCase(getString(R.string.un_mute))) {
          showUnmuteConfirm(false);
        }
      }
    });

    btnRecord.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // isRecording() decides between starting and stopping a clip, and the label flips between "record"
        // and "stop" to match.
        if (!rtmpCamera.isRecording()) {
          try {
            // Example name: "VID-<millis>-M_ID-42.mp4" for match 42. The timestamp keeps each
            // ball's clip name distinct.
            String ballVideoName = "VID-"+ System.currentTimeMillis()+"-"+"M_ID-"+(matchId)+".mp4";

            // When not streaming, prepareAudio() and prepareVideo() must both succeed before
            // startRecord() opens the file. While streaming they are skipped.
            if(!rtmpCamera.isStreaming()){
              if(rtmpCamera.prepareAudio() && rtmpCamera.prepareVideo(videoWidth,
                  videoHeight, videoBitrate)) {
                rtmpCamera.startRecord(recordingDir.getAbsolutePath() + "/" + ballVideoName);
                btnRecord.setText(R.string.stop);
                isBallInProgress = true;
                Toast.makeText(StreamingActivity.this, "Started recording ball", Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(StreamingActivity.this, "Error preparing stream, This device cant do it", Toast.LENGTH_SHORT).show();
              }
            }else{
              // Unlike the non-streaming branch, this one leaves isBallInProgress unchanged.
              rtmpCamera.startRecord(recordingDir.getAbsolutePath() + "/" + ballVideoName);
              btnRecord.setText(R.string.stop);
              Toast.makeText(StreamingActivity.this, "Started recording ball", Toast.LENGTH_SHORT).show();
            }
          } catch (IOException e) {
            // A failed start stops any half-started recording and resets the label, so the next
            // tap tries to start again.
            rtmpCamera.stopRecord();
            btnRecord.setText(R.string.record);
            Toast.makeText(StreamingActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
          }
        } else {
          rtmpCamera.stopRecord();
          btnRecord.setText(R.string.record);
          // The path read here is the one the clip is later kept or deleted under.
          String path = rtmpCamera.getRecordPath();
          AppLogger.log("video path 1 "+path);
          ballVideoId = path;

          // Only boundary or wicket balls keep their clip; other clips are deleted
          if(ballVideo !=null && (ballVideo.getIsBoundary() == 1 || ballVideo.getIsWicket() == 1)){
            AppLogger.log("is Boundaray "+ ballVideo.getIsBoundary());

            // The upload is queued before the row is saved. When it completes,
            // handleUploadTransfer finds the row by file name, marks it synced and deletes the
            // local file.
            uploadFile(new File(ballVideoId));

            ballVideo.setVideoPath(String.valueOf(path));
            ballVideo.setBallSequence(ballSequence);
            ballSyncManager.insertBallVideo(ballVideo);
          } else if(!AppUtils.isBlank(ballVideoId)){
            File file = new File(ballVideoId);
            if(file.exists()){
              AppLogger.log("file deleted "+file.delete());
            }
          }
          Toast.makeText(StreamingActivity.this, "Ball recorded", Toast.LENGTH_SHORT).show();
          // When no ballVideo was set, ballVideoId and isBallInProgress keep their values.
          if(ballVideo !=null){
            ballVideo = null;
            ballVideoId = null;
            isBallInProgress = false;
          }
        }
      }
    });

    // Resets the score feed: it reports the reset, drops the receiver and the client connection,
    // then reconnects and re-registers four seconds later.
    btnReset.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        sendEventEmail("BUTTON_RESET_TICKER");
        try {
          LocalBroadcastManager.getInstance(StreamingActivity.this).unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
          e.printStackTrace();
        }
        NorviRexStreaming.getInstance().disconnectClient();

        // The four-second gap separates the disconnect from the reconnect. Any score message sent
        // during the gap is not received, because no receiver is registered.
        new Handler().postDelayed(new Runnable() {
          @Override public void run() {
            NorviRexStreaming.getInstance().connect(matchId);
            connectionReceiver = new TopicMessageReceiver();
            try {
              LocalBroadcastManager.getInstance(StreamingActivity.this).registerReceiver(connectionReceiver, new IntentFilter("intent_filter_mqtt_data"));
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }, 4000);
      }
    });

    connectionReceiver = new TopicMessageReceiver();
    try {
      LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, new IntentFilter("intent_filter_mqtt_data"));
    } catch (Exception e) {
      e.printStackTrace();
    }

    AppLogger.log("CHENNAL " + PrefsManager.open(StreamingActivity.this, AppConstants.PREFS_NAME).getInt("pref_key_channel_number"));
    // apiService is built only on this branch. checkYoutubeStreamStatus and the runnables that
    // call it therefore depend on channel 1.
    if (PrefsManager.open(this, AppConstants.PREFS_NAME).getInt("pref_key_channel_number") == 1) {
      progressDialog = AppUtils.showCustomProgressDialog(this, true);

      // Sixty-second connect and read timeouts for the YouTube calls.
      OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();

      // The callback executor posts to the main looper, so the Retrofit callbacks can update views
      // directly.
      retrofit = new Retrofit.Builder().baseUrl("https://www.googleapis.com/youtube/v3/")
          .client(httpClient)
          .callbackExecutor(new Handler(Looper.getMainLooper())::post)
          .addConverterFactory(GsonConverterFactory.create())
          .build();

      apiService = retrofit.create(YoutubeLiveApi.class);
      checkYoutubeStreamStatus();
    } else if (PrefsManager.open(this, AppConstants.PREFS_NAME).getInt("pref_key_channel_number") == 2) {
      progressDialog = AppUtils.showCustomProgressDialog(this, true);
      checkFacebookStreamStatus();
    } else {
      // Other channels show the dialog without starting a status check here; the go-live poll
      // starts only after publishing.
      progressDialog = AppUtils.showCustomProgressDialog(this, true);
    }

    // Toggles the overlay menu. The first opening builds its entries through initOverlayOptions.
    btnScore.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (layOverlayOptions.getVisibility() == View.VISIBLE) {
          hideOverlayOptions();
        } else {
          layOverlay.setBackgroundResource(R.color.black_50_opacity);
          layOverlayOptions.setVisibility(View.VISIBLE);
          btnScore.setText(R.string.close);

          if (overlayItems.size() == 0) {
            initOverlayOptions();
          }
        }
      }
    });

    // Only taps on an item's tvName view act. The item's display name is matched against the
    // string resources to pick the panel.
    recyclerViewOverlayOptions.addOnItemTouchListener(new RecyclerItemClickListener() {
      @Override public void onItemChildClick(BaseListAdapter adapter, View view, final int position) {
        super.onItemChildClick(adapter, view, position);
        if (view.getId() == R.id.tvName) {
          // Cancels every pending ticker restore from an earlier pick, so the newly chosen panel
          // is not cut short by an old timer.
          if (captureHandler != null) {
            captureHandler.removeCallbacksAndMessages(null);
          }
          captureHandler = new Handler();
          String name = overlayItems.get(position).getName();
          if (name.equalsIgnoreCase(getString(R.string.match_preview))) {
            hideOverlayOptions();
            loadMatchPreview();
          } else if (name.equalsIgnoreCase(getString(R.string.match_summary))) {
            hideOverlayOptions();
            fetchMatchSummary();
          } else if (name.equalsIgnoreCase(getString(R.string.batting_scorecard))) {
            hideOverlayOptions();
            fetchScoreCard(true);
          } else if (name.equalsIgnoreCase(getString(R.string.bowling_scorecard))) {
            hideOverlayOptions();
            fetchScoreCard(false);
          } else if (name.equalsIgnoreCase(getString(R.string.partnership))) {
            hideOverlayOptions();
            getScoreCard();
          } else if (name.equalsIgnoreCase(getString(R.string.playing_xi))) {
            hideOverlayOptions();
            getMatchPlayers();
          } else if (name.equalsIgnoreCase(getString(R.string.batsman_score))) {
            fetchScoreCard(true);
          } else if (name.equalsIgnoreCase(getString(R.string.player_of_the_match))) {
            hideOverlayOptions();
            getMatchHeroes();
          } else if (name.equalsIgnoreCase(getString(R.string.striker_batsman_career))) {
            hideOverlayOptions();
            getPlayerCareerData("sb", "BATSMAN");
          } else if (name.equalsIgnoreCase(getString(R.string.non_striker_batsman_career))) {
            hideOverlayOptions();
            getPlayerCareerData("nsb", "BATSMAN");
          } else if (name.equalsIgnoreCase(getString(R.string.bowler_career))) {
            hideOverlayOptions();
            getPlayerCareerData("sb", "BOWLER");
          }
        }
      }

      @Override public void onItemClick(BaseListAdapter adapter, View view, int position) {

      }
    });
  }

  //endregion

  public class BatteryLevelReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {

      // The level is compared with 20 and 15 as a percentage, without dividing by EXTRA_SCALE. A
      // missing level reads as 0.
      int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

      int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
          status == BatteryManager.BATTERY_STATUS_FULL);

      // First alert at 20%, second alert at 15%
      if (!batteryLowAlerted && !isCharging && level <= 20) {
        batteryLowAlerted = true;
        sendEvent("batteryLow");
        // The return means one broadcast raises at most one alert. If the first reading is 14%,
        // only the first alert is sent; the next reading at or below 15% sends the second.
        return;
      }
      // batteryCriticalAlerted acts as the second one-shot flag here. A charging or full status suppresses
      // both alerts.
      if (!batteryCriticalAlerted && !isCharging && level <= 15) {
        batteryCriticalAlerted = true;
        sendEvent("batteryLow");
      }

    }
  }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Stops recording before streaming so the file is closed first. It then unregisters both
     * receivers inside one try and disconnects the match client.
     */
    @Override
    public void onDestroy() {
        AppLogger.debug("onDestroy");
        super.onDestroy();
        rtmpCamera.stopRecord();
        rtmpCamera.stopStream();

        try {
            LocalBroadcastManager.getInstance(StreamingActivity.this).unregisterReceiver(connectionReceiver);
            unregisterReceiver(batteryReceiver);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        AppLogger.debug("onDestroy 1");
        NorviRexStreaming.getInstance().disconnectClient();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The publish button is re-enabled on every resume.
        btnPublish.setEnabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels an in-flight go-live request by its tag. A poll already queued on
        // reconnectHandler can still issue a new one.
        ApiClient.cancelRequest("go_live_stream");
    }

    @Override
    public void onNewBitrateRtmp(long elapsedSeconds) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Every touch hides the controls and clears the overlay background. Only multi-pointer
        // moves reach setZoom(), and returning true consumes all events.
        controlsLayout.setVisibility(View.GONE);
        layOverlay.setBackgroundResource(0);
        if (event.getPointerCount() > 1) {
            if (action == MotionEvent.ACTION_MOVE) {
                rtmpCamera.setZoom(event);
            }
        }
        return true;
    }

    /**
     * Puts a bitmap on the stream as a bottom-anchored image filter. It first cancels pending
     * sponsor rotation so the rotation cannot replace this image.
     */
    public final void applyOverlayFilter(Bitmap viewBitmap) {
        //stop timer to deque all other calls
        if (overlayHandler != null)
            overlayHandler.removeCallbacks(sponsorRotator);
        // compress the bitmap to JPEG and decode it again
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Re-encoding as JPEG at quality 30 and decoding again gives a smaller copy for the GL
        // filter. The copy drops the alpha channel.
        viewBitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
        byte[] byteArray = stream.toByteArray();
        viewBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

        ImageObjectFilterRender filterWatermark = new ImageObjectFilterRender();
        rtmpCamera.getGlInterface().setFilter(filterWatermark);
        filterWatermark.setImage(viewBitmap);
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;
        // Scale is the ticker size as a whole-number percent of the screen. Example: a 1920x1080
        // screen and a 1920x180 ticker give 100 and 16, because 180*100/1080 = 16.66 is truncated.
        filterWatermark.setScale(computeRatioPercent(screenWidth, tickerLayout.getWidth()), computeRatioPercent(screenHeight, tickerLayout.getHeight()));
        //Place it at the bottom
        filterWatermark.setPosition(TranslateTo.BOTTOM);
    }

    /**
     * Waits 3.5 seconds after a wicket or boundary so the animation can play, then chooses which
     * overlay goes back on the stream.
     */
    public final void scheduleScreenshot() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String ballInfo = infoLabel.getText().toString();

                // Branch order sets priority: a non-blank matchResult wins over an inning
                // break, which wins over the new-over check. Only when none match is the plain
                // ticker redrawn, after a further 500 ms.
                if (!AppUtils.isBlank(matchResult)) {
                    if (isOfficial == 0) {
                        endLiveStreamByJson();
                    } else {
                        // An official result shows the full overlay 30 seconds later and the
                        // ticker 45 seconds after that.
                        captureLayoutAfterDelay(45000);
                    }
                } else if (currentEventType.equalsIgnoreCase("INNING-BREAK")) {
                    //update only first time
                    if (isOfficial == 0 && bitrateKbps == 1) {
                        endLiveStreamByJson();
                    } else {
                        captureScorecardDelayed(45000);
                    }
                } else if (ballInfo.contains(".") && ballInfo.split("\\.")[1].equalsIgnoreCase("0") && !ballInfo.split("\\.")[0].equalsIgnoreCase(lastOver)) {
                    captureScorecardDelayed(20000);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap ticker = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas tickerCanvas = new Canvas(ticker);
                            tickerLayout.draw(tickerCanvas);
                            applyOverlayFilter(ticker);
                        }
                    }, 500);
                }
            }
        }, 3500);
    }

    @Override
    public void onConnectionFailedRtmp(final String reason) {
        // The work updates views, so it is posted to the main thread.
        StreamingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug("Failed reason " + reason);
                Toast.makeText(StreamingActivity.this, "Connection failed. " + reason, Toast.LENGTH_SHORT).show();
                // Stopping the stream and resetting the label to "start" lets the surface callback
                // start the stream again when the view is recreated.
                rtmpCamera.stopStream();
                btnPublish.setText("start");
                btnPublish.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_resume, 0, 0, 0);
                if (!isFinishing()) {
                    layLoading.setVisibility(View.GONE);
                }
                if (progressDialog != null && progressDialog.isShowing())
                    AppUtils.dismissDialogSafely(progressDialog);

                // Cancels the pending go-live and Facebook polls so they stop reporting after the
                // connection failure.
                if (reconnectHandler != null)
                    reconnectHandler.removeCallbacks(recordingStopTask);
                if (retryHandler != null)
                    retryHandler.removeCallbacks(refreshRunnable);
                try {
                    // Analytics failures are caught so they cannot break the failure handling
                    // above.
                    AnalyticsTracker.getInstance(getApplicationContext()).logEvent("RTMP_CONNECTION_FAILED", "REASON", reason, "MATCH_ID", String.valueOf(matchId));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDisconnectRtmp() {
        StreamingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(StreamingActivity.this, "Disconnected", Toast.LENGTH_SHORT).show();
                // Every disconnect is marked as PAUSED on the server, whether the user paused or
                // not.
                updateStreamStatus("PAUSED");
                // isPaused is true only after a user pause or an end, so only an unexpected drop
                // sends the report. Clearing it afterwards makes the next drop count as
                // unexpected.
                if (!isPaused) {
                    sendEventEmail("PAUSE_STREAM_AUTOMATICALLY");
                }
                isPaused = false;
                if (!isFinishing()) {
                    layLoading.setVisibility(View.GONE);
                }
                if (progressDialog != null && progressDialog.isShowing())
                    AppUtils.dismissDialogSafely(progressDialog);
            }
        });
    }

    /**
     * Always restarts from the first sponsor and hides the banner when there are none. Rotation
     * continues through showSponsors.
     */
    public final void showFirstSponsor(int buffer, boolean switchMode, int timing) {
        bannerImage.setVisibility(View.VISIBLE);
        firstSponsorIndex = 0;
        if (sponsors.size() > 0 && firstSponsorIndex < sponsors.size()) {
            bannerImage.setVisibility(View.VISIBLE);
            showSponsors(sponsors, sponsors.get(firstSponsorIndex));
        } else {
            bannerImage.setVisibility(View.GONE);
        }
    }

    public void initTransferUtility() {
        // The default bucket is read from AppConstants now, so this must run after
        // fetchS3Credentials has stored it. initS3Client calls it at that point.
        transferUtility = TransferUtility.builder().s3Client(s3Client).context(this).defaultBucket(AppConstants.bucketName).build();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AppLogger.debug("surfaceCreated");
        // The two-second delay gives the surface time to be ready before the stream starts again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    // The button label acts as stream state: "start" is set on connection failure
                    // and surface loss. The clicks fire only in that state, after 2 s, publish button
                    // first and then mute button. Any change to the label text must match these
                    // checks.
                    if (btnPublish.getText().toString().equalsIgnoreCase("start")) {
                        btnPublish.callOnClick();
                        btnMute.callOnClick();
                    }
                }
            }
        }, 2000);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppLogger.debug("surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppLogger.debug("surfaceDestroyed");
        // The recording is stopped before the stream; the button is reset to "start" only while
        // streaming. stopPreview() runs on every surface loss.
        if (rtmpCamera.isRecording()) {
            rtmpCamera.stopRecord();
        }
        if (rtmpCamera.isStreaming()) {
            rtmpCamera.stopStream();
            btnPublish.setText("start");
            if (!isFinishing()) {
                layLoading.setVisibility(View.GONE);
            }
            btnPublish.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_resume, 0, 0, 0);
        }
        // Stops the preview on every surface loss, including after the stream has already stopped.
        rtmpCamera.stopPreview();
    }

    /**
     * Shows the upcoming-match ticker in place of the live one, with both team names and the start
     * time. It then puts that ticker on the stream.
     */
    public final void showMatchDetails(JSONObject jsonObject) {
        layMatch.setVisibility(View.GONE);
        layMatchDetails.setVisibility(View.VISIBLE);

        teamAName = jsonObject.optJSONObject("team_a").optString("name");
        teamBName = jsonObject.optJSONObject("team_b").optString("name");
        // matchStartTime changes here from the creation timestamp to the start time re-formatted from
        // yyyy-MM-dd'T'HH:mm:ss to a 12-hour dd-MMM-yy hh:mm aa form.
        matchStartTime = AppUtils.convertDateFormat(jsonObject.optString("start_datetime"), "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yy hh:mm aa");
        teamAHeaderText.setText(teamAName);
        teamBHeaderText.setText(teamBName);
        matchDateTimeText.setText(getString(R.string.match_time, matchStartTime));

        // The 500 ms delay lets the new text lay out before the ticker is measured and drawn.
        // createBitmap rejects a zero width or height.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap ticker = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tickerCanvas = new Canvas(ticker);
                tickerLayout.draw(tickerCanvas);
                applyOverlayFilter(ticker);
            }
        }, 500);
    }

    /**
     * Fills one batsman line. batsmanNo 1 writes the first row and any other value writes the
     * second.
     */
    public final void showBatsman(final int batsmanNo, final JSONObject jsonObject) {
        String playerName = "";
        if (jsonObject.has("player_name")) {
            playerName = jsonObject.optString("player_name");
        } else {
            playerName = jsonObject.optString("name");
        }
        // Example: runs 34, balls 21 and status "SB" give "34(21)*". Any other status gives
        // "34(21)".
        String playerScoreInfo = jsonObject.optString("runs") + "(";
        playerScoreInfo += jsonObject.optString("balls");
        playerScoreInfo += ")";
        if (!AppUtils.isBlank(jsonObject.optString("status"))) {
            if (jsonObject.optString("status").equalsIgnoreCase("SB"))
                playerScoreInfo += "*";
        }
        if (batsmanNo == 1) {
            batsman1Text.setText(playerName);
            batsman1ScoreText.setText(playerScoreInfo);
        } else {
            batsman2Text.setText(playerName);
            batsman2ScoreText.setText(playerScoreInfo);
        }
    }

    /**
     * Fills the bowler line from player_name, or from name when player_name is absent.
     */
    public final void showBowler(final int bowlerNo, JSONObject jsonObject) {
        if (jsonObject.has("player_name")) {
            bowlerName.setText(jsonObject.optString("player_name"));
        } else {
            bowlerName.setText(jsonObject.optString("name"));
        }
        if (AppUtils.isTheHundred(matchType)) {
            bowlerFigures.setText(jsonObject.optString("balls"));
        } else {
            bowlerFigures.setText(jsonObject.optString("overs"));
        }
        // Figures read as first-dash-maidens-dash-runs-dash-wickets, for example "3.2-0-24-1". The
        // first part is balls instead of overs when AppUtils.isTheHundred(matchType) is true.
        bowlerFigures.append("-" + jsonObject.optString("maidens"));
        bowlerFigures.append("-" + jsonObject.optString("runs"));
        bowlerFigures.append("-" + jsonObject.optString("wickets"));
    }

    public final void showPoorConnection(String message) {
        // Callers check that the label is GONE before calling, which keeps the matching report
        // from being sent again while the warning is showing.
        tvPoorConnection.setText(message);
        tvPoorConnection.setVisibility(View.VISIBLE);
    }

    /**
     * Asks before audio is turned back on. Only the positive button enables audio and switches the
     * label back to the mute text.
     */
    public final void showUnmuteConfirm(boolean firstTime) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        // Confirming switches the button icon and text to the unmuted state
                        // together with the call to enableAudio().
                        btnMute.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unmute, 0, 0, 0);
                        rtmpCamera.enableAudio();
                        btnMute.setText(getString(R.string.mute));
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        // With firstTime true, an empty label is passed for the negative button.
        String cancelLabel = "";
        if (!firstTime) {
            cancelLabel = getString(R.string.cancel);
        }

        AppUtils.showCustomAlertDialog(this, getString(R.string.mute_audio_alert_title), getString(R.string.are_you_sure_unmute_stream), getString(R.string.ok), cancelLabel, dialogClickListener, true);
    }

    /**
     * When invoked, it publishes "streamingStops" to the scorer, finishes the activity and exits
     * the process with status 2.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        AppLogger.info("catch exception " + ex.getMessage());
        sendEvent("streamingStops");
        finish();
        System.exit(2);
    }

    public final void clearOverlayState() {
    }

    /**
     * Takes the overlay panels that the menu shows off the screen; a show-method makes its own
     * panel visible again.
     */
    public final void hideScoreOverlay() {
        for (View panel : new View[]{layMatchPreview, layMatchSummary, battingLayout, bowlingLayout, layPartnership,
                layPlayingXI, viewPlayerOfTheMatch, layBatsmanCareer, layBowlercareer}) {
            panel.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the bowling panel on the stream, then restores the ticker after the configured
     * seconds. The panel is used only once the scorecard has filled it.
     */
    public final void showBowlingScorecard() {
        hideScoreOverlay();
        // overlayScoreText is the same view as tvBattingTeam, which setScorecardData fills. Blank
        // text means no scorecard has arrived, so the ticker is shown and a fetch is started
        // instead.
        if (AppUtils.isBlank(overlayScoreText.getText().toString())) {

            //get ticker bitmap
            Bitmap viewBitmap = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
            //create a canvas for the layout
            Canvas canvas = new Canvas(viewBitmap);
            //draw the view on the canvas
            tickerLayout.draw(canvas);

            applyOverlayFilter(viewBitmap);

            fetchScoreCard(false);
        } else {
            // Example: the default of 4 keeps the panel on for 4000 ms before the ticker returns.
            int resumeTime = PrefsManager.open(StreamingActivity.this, AppConstants.PREFS_NAME).getIntOrDefault("key_bowling_scorecard_second", 4);
            AppLogger.debug("resumeTime " + resumeTime);
            bowlingLayout.setVisibility(View.VISIBLE);

            //get score card bitmap
            Bitmap viewBitmap = Bitmap.createBitmap(bowlingLayout.getWidth(), bowlingLayout.getHeight(), Bitmap.Config.ARGB_8888);
            //create a canvas for the layout
            Canvas canvas = new Canvas(viewBitmap);
            //draw the view on the canvas
            bowlingLayout.draw(canvas);

            applyBitmapFilter(viewBitmap, bowlingLayout);

            // captureHandler is created by the overlay menu click, so this path expects a menu
            // pick to have happened first.
            captureHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bitmap tickerBitmap = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                    //create a canvas for the layout
                    Canvas tickerCanvasBitmap = new Canvas(tickerBitmap);
                    //draw the view on the canvas
                    tickerLayout.draw(tickerCanvasBitmap);
                    applyOverlayFilter(tickerBitmap);
                }
            }, resumeTime * 1000);
        }

    }

    /**
     * Same flow as showBowlingScorecard, using the batting panel and its own seconds key.
     */
    public final void showBattingScorecard() {
        hideScoreOverlay();
        if (AppUtils.isBlank(overlayScoreText.getText().toString())) {
            //get ticker bitmap
            Bitmap viewBitmap = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
            //create a canvas for the layout
            Canvas canvas = new Canvas(viewBitmap);
            //draw the view on the canvas
            tickerLayout.draw(canvas);

            applyOverlayFilter(viewBitmap);


            fetchScoreCard(true);
        } else {
            battingLayout.setVisibility(View.VISIBLE);
            int resumeTime = PrefsManager.open(StreamingActivity.this, AppConstants.PREFS_NAME).getIntOrDefault("key_batting_scorecard_second", 4);
            AppLogger.debug("resumeTime " + resumeTime);
            //get score card bitmap
            Bitmap viewBitmap = Bitmap.createBitmap(battingLayout.getWidth(), battingLayout.getHeight(), Bitmap.Config.ARGB_8888);
            //create a canvas for the layout
            Canvas canvas = new Canvas(viewBitmap);
            //draw the view on the canvas
            battingLayout.draw(canvas);

            applyBitmapFilter(viewBitmap, battingLayout);

            captureHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bitmap tickerBitmap = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                    //create a canvas for the layout
                    Canvas tickerCanvasBitmap = new Canvas(tickerBitmap);
                    //draw the view on the canvas
                    tickerLayout.draw(tickerCanvasBitmap);
                    applyOverlayFilter(tickerBitmap);
                }
            }, resumeTime * 1000);
        }

    }

    /**
     * Sends every pending ball record for the current inning to the server. Each record with a
     * positive local id is then marked synced.
     */
    public final void syncBallsToServer() {//send balls to server
        JSONArray arrayBalls = null;
        JSONObject matchJson = new JSONObject();
        try {
            matchJson.put("match_id", matchId);
            // Team ids and inning come from AppConstants, which END_BALL fills, not from this
            // activity's fields.
            matchJson.put("teamId_A", AppConstants.teamIdA);
            matchJson.put("teamId_B", AppConstants.teamIdB);
            matchJson.put("current_inning", AppConstants.currentInning);
            arrayBalls = ballSyncManager.getPendingBalls(matchId, AppConstants.currentInning);
            matchJson.put(BallStatisticColumns.BALL_VIDEOS, arrayBalls);
            // An empty, non-null list ends the method without a request. A null list does not stop
            // the request.
            if (arrayBalls != null && arrayBalls.length() == 0) {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLogger.debug(matchJson);
        // The org.json payload is re-parsed into a Gson JsonObject, the type the sync call takes.
        JsonObject jsonObject = gson.fromJson(matchJson.toString(), JsonObject.class);
        // The list is captured for the callback, so exactly the rows that were sent are marked
        // synced.
        final JSONArray syncArray = arrayBalls;
        NorviRexStreaming.component.syncVideoAnalysisData(udid, accessToken, jsonObject).enqueue(new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse errorResponse, BaseResponse mResponse) {
                if (errorResponse != null) {
                    AppLogger.debug("error Sync ball " + errorResponse.getMessage());
                } else {
                    AppLogger.info("Success Sync ball " + mResponse);
                    if (syncArray != null && syncArray.length() > 0) {
                        for (int i = 0; i < syncArray.length(); i++) {
                            try {
                                int ballLocalId = syncArray.getJSONObject(i).getInt(BallStatisticColumns.ID);
                                if (ballLocalId > 0) {
                                    ballSyncManager.markBallSynced(ballLocalId, matchId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
        });
    }

    /**
     * Shows the batting panel for scorecardSeconds, which is in milliseconds despite the name;
     * callers pass 45000 or 20000. It then restores the ticker. Without loaded or visible
     * scorecard data, the ticker is shown at once.
     */
    public final void captureScorecardDelayed(int scorecardSeconds) {
        // The panel path needs a filled scorecard, a batting layout that is not GONE and a
        // laid-out height. Otherwise the ticker is drawn at once.
        if (!AppUtils.isBlank(overlayScoreText.getText().toString()) && (battingLayout.getVisibility() != View.GONE && battingLayout.getHeight() >= 1)) {
            int resumeTime = scorecardSeconds;
            AppLogger.debug("resumeTime " + resumeTime);

            //get score card bitmap
            Bitmap viewBitmap = Bitmap.createBitmap(battingLayout.getWidth(), battingLayout.getHeight(), Bitmap.Config.ARGB_8888);
            //create a canvas for the layout
            Canvas canvas = new Canvas(viewBitmap);
            //draw the view on the canvas
            battingLayout.draw(canvas);

            applyBitmapFilter(viewBitmap, battingLayout);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //check for ticker id for inning break
                    if (currentEventType.equalsIgnoreCase("INNING-BREAK") && tournamentId > 0) {
                        captureAfterDelay(45000);
                    } else {
                        if (overlayHandler != null) {
                            overlayHandler.removeCallbacks(sponsorRotator);
                        }
                        Bitmap tickerBitmap = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                        //create a canvas for the layout
                        Canvas tickerCanvasBitmap = new Canvas(tickerBitmap);
                        //draw the view on the canvas
                        tickerLayout.draw(tickerCanvasBitmap);
                        applyOverlayFilter(tickerBitmap);
                    }
                }
            }, resumeTime);
        } else {
            //get ticker bitmap
            Bitmap viewBitmap = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
            //create a canvas for the layout
            Canvas canvas = new Canvas(viewBitmap);
            //draw the view on the canvas
            tickerLayout.draw(canvas);

            applyOverlayFilter(viewBitmap);
        }
    }

    public void setupAwsCredentials() {
        // Uses the key pair stored in AppConstants by fetchS3Credentials. The order is
        // credentials, then client, then transfer utility.
        initS3Client(new BasicAWSCredentials(AppConstants.accessKeyId, AppConstants.secretAccessKey));
    }


    /**
     * Shows the interval overlay after 30 seconds, then restores the scoreboard overlay.
     *
     * @param resumeTime delay in milliseconds before the scoreboard overlay is restored.
     */
    public final void captureLayoutAfterDelay(final int resumeTime) {

        // An overlay that has not been laid out cannot be drawn, so nothing is scheduled and the
        // current image stays on the stream.
        if (layOverlay.getHeight() <= 0) return;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppLogger.log("resumeTime " + resumeTime);

                Bitmap layoutBitmap = Bitmap.createBitmap(layOverlay.getWidth(), layOverlay.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(layoutBitmap);
                layOverlay.draw(canvas);

                applyBitmapFilter(layoutBitmap, layOverlay);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Bitmap overlayBitmap = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas overlayCanvas = new Canvas(overlayBitmap);
                        tickerLayout.draw(overlayCanvas);
                        applyOverlayFilter(overlayBitmap);

                    }
                }, resumeTime);
            }
        }, 30 * 1000);


    }

    public final void endLiveStream() {
        progressDialog = AppUtils.showCustomProgressDialog(this, true);
        // The request carries match, broadcast and stream ids so the backend can complete that
        // broadcast.
        GoLiveStreamRequest request = new GoLiveStreamRequest(matchId, broadcastId, streamId);
        ApiClient.request("end_live_stream", NorviRexStreaming.component.completeLiveBroadcast(udid, accessToken, request), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse error, BaseResponse response) {
                AppUtils.dismissDialogSafely(progressDialog);
                if (error != null) {
                    AppLogger.log("end_live_stream err " + error);
                    // On error the toast is shown and the screen stays open, so the user can try
                    // to end again.
                    AppUtils.showToast(error.getMessage(), StreamingActivity.this);
                    return;
                }
                AppLogger.log("end_live_stream response " + response);

                try {
                    // The data is parsed only as a check. If it is not valid JSON, the catch below
                    // runs and the screen stays open.
                    new JSONObject(response.getData().toString());
                    Intent intent = new Intent();
                    intent.putExtra("extra_is_match_end", true);
                    // While recording, leaving goes through stopLocalRecording with the
                    // same intent. Only the other branch sets matchEnded and finishes here.
                    if (rtmpCamera.isRecording()) {
                        stopLocalRecording(true, true, intent);
                    } else {
                        matchEnded = true;
                        setResult(RESULT_OK, intent);
                        finish();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Offers to restart the streaming screen after the stream has gone inactive. The dialog is
     * stored in alertDialog, which the status polls check for null before calling here.
     */
    public final void showRetryDialog() {

        DialogInterface.OnClickListener deleteBallListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    //clicked retry option
                    dialog.dismiss();
                    // A running recording is stopped before the screen is relaunched.
                    if (rtmpCamera.isRecording()) {
                        rtmpCamera.stopRecord();
                    }
                    // Relaunches with the same intent, so the new screen reads the same stream and
                    // match extras.
                    startActivity(getIntent());
                    finish();

                }
            }
        };

        alertDialog = AppUtils.showCustomAlertDialog(this, getString(R.string.title_inactiveStream),
                getString(R.string.msg_inactive_stream_try), getString(R.string.retry), "", deleteBallListener, true);

    }

    /**
     * Ends the Facebook live video with a Graph API POST of end_live_video to the broadcast's
     * path. The screen then closes with extra_is_match_end whatever the response says.
     */
    public final void endFacebookLive() {
        progressDialog = AppUtils.showCustomProgressDialog(this, true);
        GraphRequest request = null;
        try {
            // A Facebook session must be logged in, because its token supplies the app id, user id
            // and permissions for the page token.
            AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
            // With a selected page, the page's token string is used and the other arguments are
            // copied from the token returned by AccessToken.getCurrentAccessToken(). Without a page, that token is
            // used unchanged.
            request = GraphRequest.newPostRequest(facebookPage != null ? new AccessToken(facebookPage.getAccessToken(), currentAccessToken.getApplicationId(), currentAccessToken.getUserId(),
                    currentAccessToken.getPermissions(), currentAccessToken.getDeclinedPermissions(), null, null, null, null, null): currentAccessToken, "/" + broadcastId, new JSONObject("{end_live_video:true}"), new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // The response is not inspected, so a failed Graph call still closes the
                    // screen.
                    AppUtils.dismissDialogSafely(progressDialog);
                    Intent intent = new Intent();
                    intent.putExtra("extra_is_match_end", true);

                    if (rtmpCamera.isRecording()) {
                        stopLocalRecording(true, true, intent);
                    } else {
                        matchEnded = true;
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.executeAsync();
    }

    public final void captureMatchPreview() {

        hideScoreOverlay();

        // The default of 4 seconds becomes 4000 ms before the ticker is restored.
        final int resumeTime = PrefsManager.open(this, AppConstants.PREFS_NAME).getIntOrDefault("key_match_preview_second", 4);

        AppLogger.log("resumeTime " + resumeTime);
        Bitmap layoutBitmap = Bitmap.createBitmap(layMatchPreview.getWidth(), layMatchPreview.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(layoutBitmap);
        layMatchPreview.draw(canvas);

        applyBitmapFilter(layoutBitmap, layMatchPreview);

        captureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Bitmap overlayBitmap = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas overlayCanvas = new Canvas(overlayBitmap);
                tickerLayout.draw(overlayCanvas);
                applyOverlayFilter(overlayBitmap);

            }
        }, resumeTime * 1000/*millisecond*/);

    }

    public final void endLiveStreamByJson() {
        progressDialog = AppUtils.showCustomProgressDialog(this, true);
        JsonObject jsonObjectRequest = new JsonObject();
        // This end path sends match and transaction ids, unlike endLiveStream, which sends
        // broadcast and stream ids.
        jsonObjectRequest.addProperty("match_id", matchId);
        jsonObjectRequest.addProperty("transaction_id", transactionId);
        ApiClient.request("end_live_stream", NorviRexStreaming.component.completeMatchLiveStreamingPlan(udid, accessToken, jsonObjectRequest),
                new ApiResponseCallback() {
                    @Override
                    public void onResult(ErrorResponse error, BaseResponse response) {
                        AppUtils.dismissDialogSafely(progressDialog);
                        if (error != null) {
                            AppLogger.log("end_live_stream err " + error);
                            AppUtils.showToast(error.getMessage(), StreamingActivity.this);
                            return;
                        }
                        AppLogger.log("end_live_stream response " + response);

                        try {
                            new JSONObject(response.getData().toString());

                            matchEnded = true;
                            // This path sets RESULT_OK with no intent, so the caller gets no
                            // extra_is_match_end. It also finishes without checking isRecording().
                            setResult(RESULT_OK);
                            finish();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Draws the summary panel that fetchMatchSummary filled onto the stream, then restores the
     * ticker after the configured seconds.
     */
    public final void captureMatchSummary() {

        final int resumeTime = PrefsManager.open(this, AppConstants.PREFS_NAME).getIntOrDefault("key_match_summary_second", 4);

        AppLogger.log("resumeTime " + resumeTime);
        Bitmap layoutBitmap = Bitmap.createBitmap(layMatchSummary.getWidth(), layMatchSummary.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(layoutBitmap);
        layMatchSummary.draw(canvas);

        applyBitmapFilter(layoutBitmap, layMatchSummary);

        captureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Bitmap overlayBitmap = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas overlayCanvas = new Canvas(overlayBitmap);
                tickerLayout.draw(overlayCanvas);
                applyOverlayFilter(overlayBitmap);

            }
        }, resumeTime * 1000/*millisecond*/);

    }

    /**
     * Get match summary from server.
     */
    public final void fetchMatchSummary() {
        // This call sends the Android ID in the first argument, where the end-stream calls send
        // udid.
        ApiClient.request("getLiveStreamingMatchSummary", NorviRexStreaming.component.getLiveStreamingMatchSummary(AppUtils.getAndroidId(this), accessToken, matchId),
                new ApiResponseCallback() {
                    @Override
                    public void onResult(ErrorResponse error, BaseResponse response) {
                        if (error != null) {
                            AppLogger.log("getLiveStreamingMatchSummary err " + error);
                            return;
                        }

                        try {
                            // A null body ends the callback without showing the panel.
                            JSONObject jsonObject = response.getJsonObject();
                            if (jsonObject == null) return;

                            AppLogger.log("getLiveStreamingMatchSummary " + jsonObject);

                            // Store the match type before any label is built, because the
                            // BALLS/OVERS choice below reads it back from matchType.
                            // Moving this line after the team blocks would label every innings
                            // with the previous match type.
                            matchType = jsonObject.optString("match_type");

                            layMatchSummary.setVisibility(View.VISIBLE);
                            tvMatchSummaryTournamentName.setText(jsonObject.optString("tournament_name"));
                            JSONObject matchSummaryObj = jsonObject.optJSONObject("match_summary");
                            if (matchSummaryObj != null) {
                                tvMatchSummaryWonBy.setText(matchSummaryObj.optString("summary"));
                                tvMatchSummaryWonBy.setVisibility(AppUtils.isBlank(matchSummaryObj.optString("summary")) ? View.GONE : View.VISIBLE);
                            }
                            JSONArray scoreDataArray = jsonObject.optJSONArray("score_data");
                            ArrayList<MatchScore> inningOneBatting = new ArrayList<>();
                            ArrayList<InningsData> inningOneDataBowling = new ArrayList<>();

                            ArrayList<MatchScore> inningTwoBatting = new ArrayList<>();
                            ArrayList<InningsData> inningTwoDataBowling = new ArrayList<>();

                            // Team A is the first entry of score_data and team B the second. With
                            // one entry, team B's views keep their old text.
                            if (scoreDataArray != null && scoreDataArray.length() > 0) {

                                JSONObject teamAObj = scoreDataArray.optJSONObject(0);
                                if (teamAObj != null) {

                                    tvMatchSummaryTeamAName.setText(teamAObj.optString("team_name"));
                                    tvMatchSummaryTeamAOver.setText(AppUtils.isTheHundred(matchType) ? "BALLS " + teamAObj.optString("balls_played") : "OVERS " + teamAObj.optString("overs_played"));
                                    tvMatchSummaryTeamAScore.setText(teamAObj.optString("total_run") + "-" + teamAObj.optString("total_wicket"));


                                    JSONArray score = teamAObj.optJSONArray("player_score_data");
                                    JSONArray bowlerData = teamAObj.optJSONArray("player_bowl_data");
                                    if (score != null) {
                                        for (int i = 0; i < score.length(); i++) {
                                            JSONObject scoreData = score.getJSONObject(i);
                                            MatchScore matchScore = new MatchScore();
                                            matchScore.setPlayerId(scoreData.optInt("player_id"));
                                            matchScore.setMatchId(scoreData.optInt("match_id"));
                                            matchScore.setTeamId(scoreData.optInt("team_id"));
                                            matchScore.setName(scoreData.optString("player_name"));
                                            matchScore.setRuns(scoreData.optInt("runs"));
                                            matchScore.setBalls(scoreData.optInt("balls"));
                                            // The break comes after the record is built but before
                                            // it is added. Indexes 0 to 2 are kept, so five
                                            // batsmen become three rows.
                                            if (i > 2)
                                                break;
                                            inningOneBatting.add(matchScore);
                                        }
                                    }

                                    if (bowlerData != null) {
                                        for (int i = 0; i < bowlerData.length(); i++) {

                                            try {

                                                JSONObject dataObj = bowlerData.getJSONObject(i);

                                                InningsData inningsData = new InningsData();

                                                inningsData.setPlayerId(dataObj.optInt("player_id"));
                                                inningsData.setMatchId(dataObj.optInt("match_id"));
                                                inningsData.setTeamId(dataObj.optInt("team_id"));
                                                inningsData.setName(dataObj.optString("player_name"));
                                                inningsData.setRuns(dataObj.optInt("runs"));
                                                inningsData.setWickets(dataObj.optInt("wickets", 0));
                                                inningsData.setOvers(dataObj.optString("overs"));
                                                inningsData.setBalls(dataObj.optString("balls"));

                                                if (i > 2)
                                                    break;
                                                inningOneDataBowling.add(inningsData);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                }

                                if (scoreDataArray.length() > 1) {
                                    JSONObject teamBobj = scoreDataArray.optJSONObject(1);

                                    if (teamBobj != null) {

                                        tvMatchSummaryTeamBName.setText(teamBobj.optString("team_name"));
                                        tvMatchSummaryTeamBOver.setText(AppUtils.isTheHundred(matchType) ? "BALLS " + teamBobj.optString("balls_played") : "OVERS " + teamBobj.optString("overs_played"));
                                        tvMatchSummaryTeamBScore.setText(teamBobj.optString("total_run") + "-" + teamBobj.optString("total_wicket"));


                                        JSONArray score = teamBobj.optJSONArray("player_score_data");
                                        JSONArray bowlerData = teamBobj.optJSONArray("player_bowl_data");
                                        if (score != null) {
                                            for (int i = 0; i < score.length(); i++) {
                                                JSONObject scoreData = score.getJSONObject(i);
                                                MatchScore matchScore = new MatchScore();
                                                matchScore.setPlayerId(scoreData.optInt("player_id"));
                                                matchScore.setMatchId(scoreData.optInt("match_id"));
                                                matchScore.setTeamId(scoreData.optInt("team_id"));
                                                matchScore.setName(scoreData.optString("player_name"));
                                                matchScore.setRuns(scoreData.optInt("runs"));
                                                matchScore.setBalls(scoreData.optInt("balls"));

                                                if (i > 2)
                                                    break;
                                                inningTwoBatting.add(matchScore);
                                            }
                                        }

                                        if (bowlerData != null) {
                                            for (int i = 0; i < bowlerData.length(); i++) {

                                                try {

                                                    JSONObject dataObj = bowlerData.getJSONObject(i);

                                                    InningsData inningsData = new InningsData();

                                                    inningsData.setPlayerId(dataObj.optInt("player_id"));
                                                    inningsData.setMatchId(dataObj.optInt("match_id"));
                                                    inningsData.setTeamId(dataObj.optInt("team_id"));
                                                    inningsData.setName(dataObj.optString("player_name"));
                                                    inningsData.setRuns(dataObj.optInt("runs"));
                                                    inningsData.setWickets(dataObj.optInt("wickets", 0));
                                                    inningsData.setOvers(dataObj.optString("overs"));
                                                    inningsData.setBalls(dataObj.optString("balls"));

                                                    if (i > 2)
                                                        break;
                                                    inningTwoDataBowling.add(inningsData);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }
                                    }
                                }
                            }

                            // Each team's batting and bowling lists go to that team's own views.
                            // An empty list hides its view instead of leaving old rows.
                            layMatchSummaryTeamA.setVisibility(View.VISIBLE);
                            if (inningOneBatting.size() > 0) {

                                rvMatchSummaryTeamABatting.setVisibility(View.VISIBLE);
                                MatchSummaryBattingAdapter adapter = new MatchSummaryBattingAdapter(R.layout.raw_overlay_match_summary, inningOneBatting);
                                rvMatchSummaryTeamABatting.setAdapter(adapter);

                            } else
                                rvMatchSummaryTeamABatting.setVisibility(View.GONE);

                            if (inningTwoDataBowling.size() > 0) {
                                rvMatchSummaryTeamBBowling.setVisibility(View.VISIBLE);
                                MatchSummaryBowlingAdapter adapter = new MatchSummaryBowlingAdapter(R.layout.raw_overlay_match_summary, inningTwoDataBowling, matchType);
                                rvMatchSummaryTeamBBowling.setAdapter(adapter);

                            } else
                                rvMatchSummaryTeamBBowling.setVisibility(View.GONE);

                            layMatchSummaryTeamB.setVisibility(View.VISIBLE);

                            if (inningTwoBatting.size() > 0) {
                                rvMatchSummaryTeamBBatting.setVisibility(View.VISIBLE);
                                MatchSummaryBattingAdapter adapter = new MatchSummaryBattingAdapter(R.layout.raw_overlay_match_summary, inningTwoBatting);
                                rvMatchSummaryTeamBBatting.setAdapter(adapter);
                            } else
                                rvMatchSummaryTeamBBatting.setVisibility(View.GONE);


                            if (inningOneDataBowling.size() > 0) {
                                rvMatchSummaryTeamABowling.setVisibility(View.VISIBLE);
                                MatchSummaryBowlingAdapter adapter = new MatchSummaryBowlingAdapter(R.layout.raw_overlay_match_summary, inningOneDataBowling, matchType);
                                rvMatchSummaryTeamABowling.setAdapter(adapter);
                            } else
                                rvMatchSummaryTeamABowling.setVisibility(View.GONE);

                            // The capture waits 500 ms so the new adapters can lay out. It is
                            // skipped when score_data was empty.
                            if (scoreDataArray != null && scoreDataArray.length() > 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing()) return;

                                        captureMatchSummary();

                                    }
                                }, 500);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    // Renders the card into a bitmap for the stream, then restores the ticker after the configured seconds
    public final void captureBowlerCareer() {
        // The default of 4 becomes a 4000 ms delay below.
        int resumeTime = PrefsManager.open(this, AppConstants.PREFS_NAME).getIntOrDefault("key_bowler_score_second", 4);
        AppLogger.log("resumeTime " + resumeTime);

        Bitmap bitmap = Bitmap.createBitmap(layBowlercareer.getWidth(), layBowlercareer.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        layBowlercareer.draw(canvas);
        applyBitmapFilter(bitmap, layBowlercareer);

        // The ticker is restored on captureHandler, so a later menu pick cancels this restore.
        captureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap tickerBitmap = android.graphics.Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(),
                        android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas tickerCanvas = new android.graphics.Canvas(tickerBitmap);

                tickerLayout.draw(tickerCanvas);
                applyOverlayFilter(tickerBitmap);
            }
        }, resumeTime * 1000);
    }


    /**
     * This mirrors captureBowlerCareer for the batsman card.
     */
    public final void captureBatsmanCareer() {
        // The striker and non-striker career cards both read the key_sb_batsman_score_second
        // timing.
        int resumeTime = PrefsManager.open(this, AppConstants.PREFS_NAME).getIntOrDefault("key_sb_batsman_score_second", 4);
        AppLogger.log("resumeTime " + resumeTime);

        Bitmap bitmap = Bitmap.createBitmap(layBatsmanCareer.getWidth(), layBatsmanCareer.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        layBatsmanCareer.draw(canvas);
        applyBitmapFilter(bitmap, layBatsmanCareer);

        captureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap tickerBitmap = android.graphics.Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(),
                        android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas tickerCanvas = new android.graphics.Canvas(tickerBitmap);

                tickerLayout.draw(tickerCanvas);

                applyOverlayFilter(tickerBitmap);
            }
        }, resumeTime * 1000);
    }

    /**
     * Loads the player of the match and shows that card on the stream. An error response only
     * shows a toast.
     */
    public final void getMatchHeroes() {

        ApiClient.request("get_match_heroes", NorviRexStreaming.apiService.getMatchHeroes(AppUtils.getAndroidId(this), accessToken, matchId), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse err, BaseResponse response) {
                if (err != null) {
                    AppUtils.showToast(err.getMessage(), StreamingActivity.this);
                    return;
                }
                JsonObject body = (JsonObject) response.getData();
                if (body == null) {
                    return;
                }

                AppLogger.log("jsonObject " + body.toString());

                try {
                    JSONObject jsonObject = new JSONObject(body.toString());

                    Player playerOfTheMatch = null;

                    JSONObject pomJson = jsonObject.optJSONObject("player_of_the_match");
                    if (pomJson != null && !AppUtils.isBlank(pomJson.toString())) {
                        // The Player is built from the player_of_the_match object with a fixed
                        // label; a missing object shows no card.
                        playerOfTheMatch = new Player(pomJson, "Player of the match", true, 1);
                    }

                    if (playerOfTheMatch != null) {
                        showPlayerOfTheMatch(playerOfTheMatch);

                        // The ready step is deferred by 500 ms instead of called directly. This
                        // lets the UI thread lay out the views filled by showPlayerOfTheMatch
                        // before anything reads their size.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                capturePlayerOfTheMatch();
                            }
                        }, 500L);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Loads both squads and shows the playing XI panel on the stream.
     */
    public final void getMatchPlayers() {

        ApiClient.request("get_match_player_all", NorviRexStreaming.apiService.getMatchPlayerAll(AppUtils.getAndroidId(this), accessToken, String.valueOf(matchId)), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse err, BaseResponse response) {
                if (err != null) {
                    AppLogger.log("err " + err);
                    return;
                }
                JsonObject body = (JsonObject) response.getData();
                if (body == null) {
                    return;
                }
                try {

                    AppLogger.log("getMatchPlayers SQUAD  " + body.toString());
                    JSONObject jsonObject = new JSONObject(body.toString());
                    JSONArray teamASquad = jsonObject.optJSONArray("team_a_squad");
                    JSONArray teamBSquad = jsonObject.optJSONArray("team_b_squad");

                    ArrayList<Player> teamAPlayers = new ArrayList<>();
                    ArrayList<PlayerSection> teamBBench = new ArrayList<>();
                    ArrayList<Player> teamBPlayers = new ArrayList<>();
                    ArrayList<PlayerSection> teamABench = new ArrayList<>();

                    if (teamASquad != null) {
                        for (int i = 0; i < teamASquad.length(); i++) {
                            Player player = new Player();
                            player.setSquadData(teamASquad.getJSONObject(i));
                            // Players with is-in-squad 1 who are not substitutes go to the team's
                            // list. All others go to that team's bench list, and only the playing
                            // lists are given to adapters.
                            if (player.getIsInSquad() == 1 && !player.isSubstitute()) {
                                teamAPlayers.add(player);
                            } else {
                                teamABench.add(new PlayerSection(player));
                            }
                        }
                    }

                    if (teamBSquad != null) {
                        for (int i = 0; i < teamBSquad.length(); i++) {
                            Player player = new Player();
                            player.setSquadData(teamBSquad.getJSONObject(i));
                            if (player.getIsInSquad() == 1 && !player.isSubstitute()) {
                                teamBPlayers.add(player);
                            } else {
                                teamBBench.add(new PlayerSection(player));
                            }
                        }
                    }

                    layPlayingXI.setVisibility(View.VISIBLE);

                    // A blank tournament name falls back to the individual_match string.
                    tvPlayingXITournamentName.setText(!AppUtils.isBlank(jsonObject.optString("tournament_name")) ? jsonObject.optString("tournament_name") : getString(R.string.individual_match));
                    tvPlayingXITeamAName.setText(jsonObject.optString("team_a_name"));
                    tvPlayingXITeamBName.setText(jsonObject.optString("team_b_name"));

// Team A adapter
                    PlayerAdapter teamAAdapter = new PlayerAdapter(R.layout.raw_player_score_overlay_xi, teamAPlayers);
                    recyclerViewPlayingXITeamA.setAdapter(teamAAdapter);

// Team B adapter
                    PlayerAdapter teamBAdapter = new PlayerAdapter(R.layout.raw_player_score_overlay_xi, teamBPlayers);
                    recyclerViewPlayingXITeamB.setAdapter(teamBAdapter);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            capturePlayingXI();
                        }
                    }, 500L);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the partnership panel on the stream, then restores the ticker after the configured
     * seconds.
     */
    public final void showPartnership() {

        hideScoreOverlay();

        // A blank team name means updatePartnership has not filled the panel, so the ticker is
        // shown and nothing more happens.
        if (AppUtils.isBlank(tvTeamNamePartnership.getText().toString())) {
            Bitmap bitmap = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            tickerLayout.draw(canvas);
            applyOverlayFilter(bitmap);
            return;
        }
        int resumeTime = PrefsManager.open(this, AppConstants.PREFS_NAME).getIntOrDefault("key_partnership_second", 4);
        AppLogger.log("resumeTime " + resumeTime);

        Bitmap bitmap = Bitmap.createBitmap(layPartnership.getWidth(), layPartnership.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        layPartnership.draw(canvas);
        applyBitmapFilter(bitmap, layPartnership);

        captureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap tickerBitmap = android.graphics.Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(),
                        android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas tickerCanvas = new android.graphics.Canvas(tickerBitmap);

                tickerLayout.draw(tickerCanvas);
                applyOverlayFilter(tickerBitmap);
            }
        }, resumeTime * 1000);
    }

    /**
     * Draws the playing XI panel onto the stream and restores the ticker after
     * key_playing_xi_second seconds.
     */
    public final void capturePlayingXI(){

        hideScoreOverlay();

        int resumeTime = PrefsManager.open(this, AppConstants.PREFS_NAME).getIntOrDefault("key_playing_xi_second", 4);
        AppLogger.log("resumeTime " + resumeTime);

        Bitmap bitmap = Bitmap.createBitmap(layPlayingXI.getWidth(), layPlayingXI.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        layPlayingXI.draw(canvas);
        applyBitmapFilter(bitmap, layPlayingXI);

        captureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap tickerBitmap = android.graphics.Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(),
                        android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas tickerCanvas = new android.graphics.Canvas(tickerBitmap);

                tickerLayout.draw(tickerCanvas);

                applyOverlayFilter(tickerBitmap);
            }
        }, resumeTime * 1000);
    }
    /**
     * Draws the player-of-the-match card onto the stream and restores the ticker after
     * key_player_of_the_match_second seconds.
     */
    public final void capturePlayerOfTheMatch(){
        hideScoreOverlay();
        int resumeTime = PrefsManager.open(this, AppConstants.PREFS_NAME).getIntOrDefault("key_player_of_the_match_second", 4);
        AppLogger.log("resumeTime " + resumeTime);

        Bitmap bitmap = Bitmap.createBitmap(viewPlayerOfTheMatch.getWidth(), viewPlayerOfTheMatch.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        viewPlayerOfTheMatch.draw(canvas);
        applyBitmapFilter(bitmap, viewPlayerOfTheMatch);

        captureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap tickerBitmap = android.graphics.Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(),
                        android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas tickerCanvas = new android.graphics.Canvas(tickerBitmap);

                tickerLayout.draw(tickerCanvas);

                applyOverlayFilter(tickerBitmap);
            }
        }, resumeTime * 1000);
    }

    /**
     * Fetches career numbers for the player in a role: playerId carries "sb" or "nsb", and
     * playerType is BATSMAN or BOWLER. It fills the matching card and captures it 500 ms later.
     */
    public final void getPlayerCareerData(String playerId, String playerType) {

        ApiClient.request("get_player_career_data", NorviRexStreaming.apiService.getLiveStreamingPlayerProfile(AppUtils.getAndroidId(this), accessToken, matchId, playerId, playerType), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse err, BaseResponse response) {
                if (err != null) {
                    AppLogger.log("get_player_career_data err " + err);
                    return;
                }
                try {
                    JSONObject resObj = response.getJsonObject();
                    if (null != resObj) {

                        AppLogger.log("getPlayerCareerData " + resObj);

                        JSONObject profileData = resObj.optJSONObject("profile_data");
                        JSONObject batStatistics = resObj.optJSONObject("statistics");
                        JSONObject bowlStatistics = resObj.optJSONObject("bowl_statistics");

                        if (playerType.equalsIgnoreCase("BATSMAN")) {

                            if (profileData != null) {

                                // The card is made visible only when both the profile and the
                                // statistics are non-empty objects. A response of "{}" hides it.
                                if (!profileData.toString().equals("{}") && batStatistics != null
                                        && !batStatistics.toString().equals("{}")) {
                                    layBatsmanCareer.setVisibility(View.VISIBLE);
                                } else {
                                    layBatsmanCareer.setVisibility(View.GONE);
                                }

                                tvBatsmanCareerPlayerName.setText(profileData.optString("name"));
                                tvBatsmanCareerPlayerRole.setText(profileData.optString("batting_hand"));

                                if (AppUtils.isBlank(profileData.optString("profile_photo"))) {
                                    imgPlayerProfile.setImageResource(R.drawable.ic_placeholder_player);
                                } else {
                                    AppUtils.loadImage(StreamingActivity.this, profileData.optString("profile_photo"), imgPlayerProfile, true, true, -1, false, null, "m", "user_profile/");
                                }
                            }

                            if (batStatistics != null) {
                                tvBatsmanCareerPlayerMatches.setText(batStatistics.optString("Matches"));
                                tvBatsmanCareerPlayerInnings.setText(batStatistics.optString("Innings"));
                                tvBatsmanCareerPlayerRuns.setText(batStatistics.optString("Runs"));
                                tvBatsmanCareerPlayerHighestRuns.setText(batStatistics.optString("Highest Runs"));
                                tvBatsmanCareerPlayerAverage.setText(batStatistics.optString("Avg"));
                                tvBatsmanCareerPlayerStrikeRate.setText(batStatistics.optString("SR"));
                                tvBatsmanCareerPlayerFifties.setText(batStatistics.optString("50s"));
                                tvBatsmanCareerPlayerHundreds.setText(batStatistics.optString("100s"));

                                // The capture is queued only when statistics are present, and it
                                // is skipped if the activity is finishing by then.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing()){
                                            return;
                                        }
                                        captureBatsmanCareer();
                                    }
                                }, 500L);
                            }
                        } else {
                            if (profileData != null) {

                                if (!profileData.toString().equals("{}") && bowlStatistics != null
                                        && !bowlStatistics.toString().equals("{}")) {
                                    layBowlercareer.setVisibility(View.VISIBLE);
                                } else {
                                    layBowlercareer.setVisibility(View.GONE);
                                }

                                tvBowlerCareerPlayerName.setText(profileData.optString("name"));
                                tvBowlerCareerPlayerRole.setText(profileData.optString("bowling_style"));

                                if (AppUtils.isBlank(profileData.optString("profile_photo"))) {
                                    imgPlayerBowler.setImageResource(R.drawable.ic_placeholder_player);
                                } else {
                                    AppUtils.loadImage(StreamingActivity.this, profileData.optString("profile_photo"), imgPlayerBowler, true, true, -1, false, null, "m", "user_profile/");
                                }
                            }

                            if (bowlStatistics != null) {
                                tvBowlerCareerPlayerMatches.setText(bowlStatistics.optString("Matches"));
                                tvBowlerCareerPlayerInnings.setText(bowlStatistics.optString("Innings"));
                                tvBowlerCareerPlayerWickets.setText(bowlStatistics.optString("Wickets"));
                                tvBowlerCareerPlayerEconomy.setText(bowlStatistics.optString("Economy"));
                                tvBowlerCareerPlayerAverage.setText(bowlStatistics.optString("Avg"));
                                tvBowlerCareerPlayer3Wickets.setText(bowlStatistics.optString("3 Wickets"));
                                tvBowlerCareerPlayerBestBowling.setText(bowlStatistics.optString("Best Bowling"));

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing()){
                                            return;
                                        }
                                        captureBowlerCareer();
                                    }
                                }, 500L);
                            }
                        }
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        });
    }

    public void getScoreCard() {
        // Despite the method name, this asks for partnership data, with -1 as the last argument,
        // and fills the partnership panel from it.
        ApiClient.request("get_score_card", NorviRexStreaming.apiService.getLiveStreamingPartnershipData(AppUtils.getAndroidId(this), accessToken, matchId, -1), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse err, BaseResponse response) {
                if (err != null) {
                    AppLogger.log("err " + err);
                    return;
                }
                JsonObject body = (JsonObject) response.getData();
                if (body == null) {
                    return;
                }

                AppLogger.log("getPartnershipData " + body);

                try {
                    JSONObject jsonObject = new JSONObject(body.toString());
                    updatePartnership(jsonObject);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPartnership();
                        }
                    }, 500L);


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Shows one sponsor logo on the stream and keeps rotating through the list while there is more
     * than one. nextSponsor may be null, which only schedules the rotation.
     */
    public void showSponsors(ArrayList<SponsorModel> sponsors, SponsorModel nextSponsor) {

        // Each call replaces the handler, so later removeCallbacks calls on overlayHandler reach
        // only this newest handler.
        overlayHandler = new Handler();

        // Show next sponsor after interval
        if (sponsors.size() > 1) {
            // This post is cancelled 500 ms later when applyOverlayFilter runs, and it is
            // re-posted at 4500 ms. That gives about 5000 ms per sponsor.
            overlayHandler.postDelayed(sponsorRotator, 5000L);
        }

        if (nextSponsor != null) {
            if (bannerImage.getVisibility() == View.GONE) {
                bannerImage.setVisibility(View.VISIBLE);
            }

            // The logo loads into the visible banner. The capture below waits 500 ms for it to
            // appear.
            AppUtils.loadImage(StreamingActivity.this, nextSponsor.getLogo(), bannerImage, false, false, -1, false, null, "", "");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                            bannerImage.getWidth(), bannerImage.getHeight(),
                            android.graphics.Bitmap.Config.ARGB_8888);

                    android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
                    bannerImage.draw(canvas);

                    applyOverlayFilter(bitmap);
                    // applyOverlayFilter stops the rotation, so the banner's own capture queues the next sponsor again.
                    if (sponsors.size() > 1) {
                        overlayHandler.postDelayed(sponsorRotator, 4500L);
                    }
                }
            }, 500L);
        }
    }

    /**
     * Loads the compact score. isFromMqtt marks a reload started by the message feed; that kind
     * resubscribes to scores instead of starting the sponsor fetch and the stuck-ticker check.
     */
    public final void getMiniScore(boolean isFromMqtt) {

        ApiClient.request("get_mini_score", NorviRexStreaming.apiService.getMiniScorecard(udid, accessToken, "" + matchId), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse err, BaseResponse response) {
                if (err != null) {
                    AppLogger.log("err " + err + "  isFromMqtt " + isFromMqtt);

                    // An MQTT-triggered fetch resubscribes to scores whether the request failed or
                    // succeeded with data, so a failed fetch does not end the subscription.
                    if (isFromMqtt) {
                        NorviRexStreaming.getInstance().subscribeScores();
                    }

                    // If the score request fails, the upcoming-match ticker is shown instead.
                    getUpcomingMatchInfo();

                    return;
                }
                JsonObject body = (JsonObject) response.getData();
                if (body == null) {
                    return;
                }
                AppLogger.log("jsonObject " + body.toString());

                try {
                    JSONObject jsonObject = new JSONObject(body.toString());
                    // false marks this as not a ticker update, so updateInningViews also sets the
                    // scoreChecker baseline.
                    updateScoreboard(jsonObject, false);

                    if (isFromMqtt) {
                        NorviRexStreaming.getInstance().subscribeScores();
                    } else {

                        // This local copy shadows the field; updateScoreboard has already written
                        // the field from the same payload.
                        int tournamentId = jsonObject.optInt("tournament_id");
                        if (tournamentId > 0) {
                            fetchSponsors(false);
                        }

                        // Starts the ten-minute stuck-ticker loop. Each non-message load posts
                        // another copy.
                        scoreCheckHandler.postDelayed(scoreChecker, 600000L);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Fetches S3 upload credentials and stores them in AppConstants. On an error response nothing
     * is stored and setupAwsCredentials is not called.
     */
    public final void fetchS3Credentials() {
        ApiClient.request("get_s3_credentials", NorviRexStreaming.component.getVideoUploadDetail(udid, accessToken), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse err, BaseResponse response) {
                if (err != null) {
                    AppLogger.log("Error get_s3_credentials" + err.toString());
                } else {
                    AppLogger.log("Success get_s3_credentials");
                    try {
                        // Missing keys become empty strings through optString, and the S3 client
                        // is still built from them.
                        JSONObject res = new JSONObject(((JsonObject) response.getData()).toString());

                        AppConstants.accessKeyId = res.optString("ACCESS_KEY_ID");

                        AppConstants.secretAccessKey = res.optString("SECRET_ACCESS_KEY");

                        AppConstants.bucketName = res.optString("BUCKET_NAME");

                        AppConstants.region = res.optString("REGION");

                        AppConstants.apiVersion = res.optString("API_VERSION");

                        // Builds the S3 client and transfer utility from the values stored above.
                        setupAwsCredentials();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Starts a full-match recording when the per-match save-to-local preference is on. It does
     * nothing when a recording already runs.
     */
    public final void startLocalRecording() {
        if (!rtmpCamera.isRecording()) {

            // The preference key includes the match id, for example "pref_key_save_in_local-42",
            // so the setting is per match.
            boolean saveInLocal = PrefsManager.open(this, AppConstants.PREFS_NAME).getBoolean("pref_key_save_in_local-" + matchId, Boolean.FALSE);
            if (saveInLocal) {
                // Example name: "full-video-<millis>-M_ID-42.mp4". Spaces become dashes before the
                // file is opened.
                String videoName = ("full-video-" + System.currentTimeMillis() + "-M_ID-" + matchId + ".mp4").replace(" ", "-");

                try {
                    if (!rtmpCamera.isStreaming()) {
                        // encoders have to be prepared before recording can start
                        if (rtmpCamera.prepareAudio() && rtmpCamera.prepareVideo(videoWidth, videoHeight, videoBitrate)) {
                            rtmpCamera.startRecord(recordingDir.getAbsolutePath() + "/" + videoName);
                        } else {
                            Toast.makeText(this, "Error preparing stream, This device cant do it", Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        rtmpCamera.startRecord(recordingDir.getAbsolutePath() + "/" + videoName);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    rtmpCamera.stopRecord();
                    AppLogger.log("video path 2 " + rtmpCamera.getRecordPath());
                }
            }
        }
    }

    public final float computePercent(int total, int current) {
        // Integer arithmetic that truncates before the result widens to float. Example: total 1920
        // and current 1080 give 56, not 56.25. A total of 0 throws ArithmeticException.
        return current * 100 / total;
    }

    /**
     * Stops a running local recording and shows where it was saved; the activity is closed
     * (optionally with a result) once the user confirms, or right away if nothing was recording.
     */
    public final void stopLocalRecording(final boolean finishActivity, final boolean setResultOk, final Intent resultData) {
        // Only a running recording leads to the dialog. The screen then closes only when the user
        // presses OK.
        if (rtmpCamera.isRecording()) {
            rtmpCamera.stopRecord();
            String videoPath = rtmpCamera.getRecordPath();
            AppLogger.log("video path 2 " + videoPath);
            // Stopping the recording also cancels the go-live and Facebook polls so they do not
            // run behind the dialog.
            if (reconnectHandler != null) {
                reconnectHandler.removeCallbacks(recordingStopTask);
            }
            if (retryHandler != null) {
                retryHandler.removeCallbacks(refreshRunnable);
            }
            DialogInterface.OnClickListener onOkClicked = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                        if (finishActivity) {
                            if (setResultOk) {
                                if (resultData == null) {
                                    setResult(RESULT_OK);
                                } else {
                                    setResult(RESULT_OK, resultData);
                                }
                            }
                            finish();
                        }
                    }
                }
            };
            AppUtils.showCustomAlertDialog(this, getString(R.string.title_recording_complte),
                    getString(R.string.desc_recordin_complte, videoPath),
                    getString(R.string.ok), "", onOkClicked, true);
        } else if (finishActivity) {
            // Without a recording, the result and finish happen at once, with no dialog.
            if (setResultOk) {
                if (resultData == null) {
                    setResult(RESULT_OK);
                } else {
                    setResult(RESULT_OK, resultData);
                }
            }
            finish();
        }
    }

    public void fetchScoreCard(boolean performAllOperations) {


        // The reply is handled by MatchDetailCallback, which receives the flag
        // performAllOperations.
        ApiClient.request("get_score_card", NorviRexStreaming.component.getScorecard(AppUtils.getAndroidId(this), accessToken, matchId), new MatchDetailCallback(this, performAllOperations));
        
    }

    /**
     * Registers a listener on one S3 upload. On completion it marks the clip synced, pushes
     * pending ball records to the server and deletes the local file.
     */
    public void handleUploadTransfer(final TransferObserver uploadObserver) {
        uploadObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                AppLogger.log("onStateChanged -- id " + id + " state " + state.name());

                // Only the COMPLETED state acts. Progress is ignored and errors are only logged.
                if (state.name().equalsIgnoreCase("COMPLETED")) {
                    String key = uploadObserver.getKey();
                    AppLogger.log("key " + key);
                    ballSyncManager.markVideoSynced(key.split(File.separator)[1], matchId);
                    syncBallsToServer();
                    // The local path is looked up after the row is marked synced, and then the
                    // file is deleted.
                    String path = ballSyncManager.getLocalPath(key.split(File.separator)[1], matchId);
                    AppLogger.log("path " + path);
                    if (!AppUtils.isBlank(path)) {
                        File file = new File(path);
                        if (file.exists()) {

                            AppLogger.log("file deleted " + file.delete());
                        }
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
            }

            @Override
            public void onError(int id, Exception ex) {
                ex.printStackTrace();
                AppLogger.log("onError -- id " + id + " Exception " + ex.getMessage());
            }
        });
    }

    public final float computeProgressPercent(int total, int current) {
        // Same truncating percent as computePercent. applyBitmapFilter uses it for the panel
        // height.
        return ((current * 100) / total);
    }


    /**
     * Reports the Facebook broadcast id and permalink to the backend. It is called once, when the
     * first healthy check finds facebookUrl blank.
     */
    public final void sendVideoUploadUrl() {
        AppLogger.log("Match Id  " + matchId);
        JsonObject request = new JsonObject();
        request.addProperty("match_id", matchId);
        request.addProperty("facebook_video_id", broadcastId);
        request.addProperty("stream_name", streamName);
        request.addProperty("is_official", isOfficial);
        request.addProperty("current_inning", currentInning);
        request.addProperty("transaction_id", transactionId);
        request.addProperty("facebook_url", facebookUrl);
        request.addProperty("resolution", resolution);
        AppLogger.log("uploadYoutubeId request " + request);

        ApiClient.request("update_video_upload_url", NorviRexStreaming.component.setMatchFacebookStreamingUrl(udid, accessToken, request), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse err, BaseResponse response) {
                if (err != null) {
                    AppLogger.log("update_video_upload_url err " + err);
                } else {
                    AppLogger.log("update_video_upload_url response " + response);
                }
            }
        });
    }

    /**
     * Polls the Facebook live video's ingest streams. It marks the stream live when bitrate flows,
     * and otherwise retries or warns while the stream is inactive.
     */
    public final void checkFacebookStreamStatus() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // With a page selected, the page's token is used with the user session's app id, user id
        // and permissions.
        if (facebookPage != null) {
            token = new AccessToken(facebookPage.getAccessToken(), token.getApplicationId(), token.getUserId(),
                    token.getPermissions(), token.getDeclinedPermissions(), null, null, null,
                    null, null);

        }
        GraphRequest request = GraphRequest.newGraphPathRequest(
                token,
                "/" + broadcastId,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        try {
                            JSONObject res = response.getJSONObject();
                            AppLogger.log("getStreamStatusFacebook " + res);
                            JSONArray arrStream = res.optJSONArray("ingest_streams");
                            // An empty or missing ingest_streams array schedules nothing, so
                            // polling stops until something calls this again.
                            if (arrStream != null && arrStream.length() > 0) {
                                JSONObject streamObj = arrStream.getJSONObject(0);
                                JSONObject streamHealth = streamObj.optJSONObject("stream_health");
                                // Live means the first ingest stream reports a positive video
                                // bitrate. Once live is detected, no further poll is scheduled.
                                if (streamHealth != null && streamHealth.optDouble("video_bitrate") > 0) {

                                    if (AppUtils.isBlank(facebookUrl)) {
                                        facebookUrl = res.optString("permalink_url");
                                        sendVideoUploadUrl();
                                    }
                                    AppLogger.log(streamHealth);
                                    AppUtils.dismissDialogSafely(progressDialog);
                                    AppLogger.log(streamHealth);
                                    tvPoorConnection.setVisibility(View.GONE);
                                    sendEvent("streamActive");
                                    liveIndicatorText.setText(R.string.tab_live);
                                    liveIndicatorText.setTextColor(ContextCompat.getColor(StreamingActivity.this, R.color.red_link));
                                    liveIndicatorIcon.setBackgroundResource(R.drawable.animated_live);
                                    AnimationDrawable frameAnimation = (AnimationDrawable) liveIndicatorIcon.getBackground();
                                    frameAnimation.start();

                                } else {

                                    // While a progress dialog is showing, or none exists, the
                                    // stream is treated as still starting and checked again in 5
                                    // seconds.
                                    if (progressDialog == null || progressDialog.isShowing()) {
                                        retryHandler.postDelayed(refreshRunnable, 5 * 1000);
                                    } else {
                                        // A publish button reading "resume" means the stream was
                                        // paused on purpose, so the inactive warning is skipped.
                                        // The dialog is shown only if none is already open.
                                        if (!btnPublish.getText().equals("resume")) {

                                            sendEvent("streamInactive");
                                            if (alertDialog == null)
                                                showRetryDialog();
                                        }

                                        // After the dialog is gone, an inactive stream is checked
                                        // every 10 seconds.
                                        retryHandler.postDelayed(refreshRunnable, 10 * 1000);
                                    }
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure, including a missing response object, waits 100 seconds
                            // before the next check.
                            retryHandler.postDelayed(refreshRunnable, 100 * 1000);
                        }
                    }
                });
        Bundle bundle = new Bundle();
        // Limits the Graph response to the fields read above plus two more that are requested.
        bundle.putString("fields", "ingest_streams,permalink_url,overlay_url,embed_html");
        request.setParameters(bundle);
        request.executeAsync();
    }



    /**
     * Sends a status word, such as PAUSED from onDisconnectRtmp, for this match's broadcast and
     * stream.
     */
    public final void updateStreamStatus(String status) {
        GoLiveStreamRequest request = new GoLiveStreamRequest(matchId, broadcastId, streamId, status);
        ApiClient.request("update_status_stream", NorviRexStreaming.component.editLiveStreamingStatus(udid, accessToken, request), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse err, BaseResponse response) {
                if (err != null) {
                    AppLogger.log("update_status_stream err " + err);
                    AppUtils.showToast(err.getMessage(), StreamingActivity.this);
                } else {
                    AppLogger.log("update_status_stream response " + response);
                }
            }
        });
    }

    /**
     * Polls the YouTube live stream's status and health, updates the live indicator and warnings,
     * and schedules the next check on mainHandler.
     */
    public final void checkYoutubeStreamStatus() {
        // The bearer token is read from a static field of CreateStreamOwnChannelActivity, and the
        // stream is looked up by streamId.
        Call<JsonObject> call = apiService.listLiveStreams("Bearer " + CreateStreamOwnChannelActivity.authToken, "application/json", "*/*", "snippet,contentDetails,status", streamId);
        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure shows a toast and schedules nothing, so polling stops.
                t.printStackTrace();
                call.cancel();
                AppUtils.dismissDialogSafely(progressDialog);

                AppUtils.dismissDialogSafely(progressDialog);
                AppUtils.showToast(getString(R.string.something_went_wrong), StreamingActivity.this);

            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                AppLogger.log("response code " + response.code());
                // Any non-200 response skips parsing and retries in 30 seconds.
                if (response.code() == 200) {
                    try {
                        JSONObject res = new JSONObject(response.body().toString());
                        AppLogger.log(res);
                        JSONArray items = res.optJSONArray("items");
                        if (items != null && items.length() > 0) {
                            JSONObject obj = items.getJSONObject(0);
                            JSONObject streamStatusObj = obj.optJSONObject("status");
                            JSONObject streamHealthObj = streamStatusObj.optJSONObject("healthStatus");
                            AppLogger.log(streamStatusObj);
                            // Only an "active" streamStatus counts as live. Health is then checked
                            // as well.
                            if (streamStatusObj.optString("streamStatus").equalsIgnoreCase("active")) {


                                AppUtils.dismissDialogSafely(progressDialog);
                                AppLogger.log(streamHealthObj);

                                // While active, health is re-checked every 30 seconds.
                                mainHandler.postDelayed(overlayRunnable, 30 * 1000);
                                if (streamHealthObj.optString("status").equalsIgnoreCase("bad")) {

                                    sendEvent("badHealth");
                                    if (tvPoorConnection.getVisibility() == View.GONE)
                                        showPoorConnection(getString(R.string.poor_connection));
                                } else if (streamHealthObj.optString("status").equalsIgnoreCase("noData")) {
                                    // noData also sends a NO_DATA report, but only when the
                                    // warning was hidden. Bad health only publishes the event.
                                    sendEvent("badHealth");
                                    if (tvPoorConnection.getVisibility() == View.GONE) {
                                        showPoorConnection(getString(R.string.no_data_send));
                                        sendEventEmail("NO_DATA");
                                    }
                                } else {
                                    tvPoorConnection.setVisibility(View.GONE);
                                    sendEvent("streamActive");
                                }

                                liveIndicatorText.setText(R.string.tab_live);
                                liveIndicatorText.setTextColor(ContextCompat.getColor(StreamingActivity.this, R.color.red_link));
                                liveIndicatorIcon.setBackgroundResource(R.drawable.animated_live);
                                AnimationDrawable frameAnimation = (AnimationDrawable) liveIndicatorIcon.getBackground();
                                frameAnimation.start();

                            } else {
                                // Same retry rule as the Facebook poll: 5 seconds while the
                                // progress dialog is showing or absent, otherwise a warning and a
                                // 10-second retry.
                                if (progressDialog == null || progressDialog.isShowing()) {
                                    mainHandler.postDelayed(overlayRunnable, 5 * 1000);
                                } else {
                                    if (!btnPublish.getText().equals("resume")) {

                                        sendEvent("streamInactive");
                                        if (alertDialog == null)
                                            showRetryDialog();
                                    }

                                    mainHandler.postDelayed(overlayRunnable, 10 * 1000);
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that does not parse waits 30 seconds, the same as a non-200
                        // response.
                        mainHandler.postDelayed(overlayRunnable, 30 * 1000);
                    }
                } else {
                    mainHandler.postDelayed(overlayRunnable, 30 * 1000);
                }

            }
        });
    }

    /**
     * Sends the broadcast details to the same endpoint name as sendVideoUploadUrl, but through
     * setMatchStreamingUrl with a typed request. The result is only logged.
     */
    public final void uploadYoutubeId() {
        AppLogger.log("Match Id  " + matchId);
        // The request also carries facebookUrl, which is blank unless a Facebook check stored it.
        UpdateYoutubeIdRequest request = new UpdateYoutubeIdRequest(matchId, broadcastId, streamName, isOfficial, currentInning, transactionId, facebookUrl);
        AppLogger.log("uploadYoutubeId request transaction id " + transactionId);
        AppLogger.log("uploadYoutubeId request " + request);

        ApiClient.request("update_video_upload_url", NorviRexStreaming.component.setMatchStreamingUrl(udid, accessToken, request), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse err, BaseResponse response) {
                if (err != null) {
                    AppLogger.log("update_video_upload_url err " + err);
                } else {
                    AppLogger.log("update_video_upload_url response " + response);
                }
            }
        });
    }

    public final float computeRatioPercent(int total, int currentChunk) {

        // The same truncating percent as computePercent. applyOverlayFilter uses it to scale the
        // ticker.
        return currentChunk * 100 / total;
    }

    /**
     * Appends the sponsors for tournamentId and groundId to the list. The list is not cleared
     * first, so calling this again adds to the existing entries.
     */
    public final void fetchSponsors(final boolean fillIncoming) {
        ApiClient.request("get-tournament-sponsor-detail", NorviRexStreaming.component.getTournamentSponsorAndGroundLogo(udid, accessToken, tournamentId, groundId), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse err, BaseResponse response) {
                if (err != null) {
                    AppLogger.log("getSponsorsList err " + err);
                } else {
                    try {
                        JSONArray arrData = response.getJsonArray();
                        if (arrData != null) {
                            AppLogger.log("getSponsorsList " + arrData);
                            for (int i = 0; i < arrData.length(); i++) {
                                JSONObject sponsorObj = arrData.optJSONObject(i);
                                if (sponsorObj != null) {
                                    SponsorModel model = new SponsorModel(sponsorObj);
                                    // Each logo is also loaded into the banner as it is parsed,
                                    // before any sponsor is selected for display.
                                    AppUtils.loadImage(StreamingActivity.this, model.getLogo(),
                                            bannerImage, false,
                                            false, -1, false, null, "", "");
                                    sponsors.add(model);
                                }
                            }

                            // fillIncoming true shows the first sponsor once the list has entries.
                            // captureAfterDelay uses this during an inning break.
                            if (sponsors.size() > 0 && fillIncoming) {
                                showFirstSponsor(tournamentId, true, 0);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    public final void loadMatchPreview() {
        // Uses a device id read fresh from AppUtils, unlike getUpcomingMatchInfo, which sends the
        // udid field.
        ApiClient.request("getUpcomingMatchInfo", NorviRexStreaming.component.getUpcomingScorecardInfo(AppUtils.getAndroidId(this), accessToken, matchId), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse error, BaseResponse response) {
                if (error != null) {
                    AppLogger.log("err " + error);
                    return;
                }
                try {
                    JSONObject jsonObject = response.getJsonObject();
                    if (jsonObject != null) {
                        AppLogger.log("getUpcomingMatchInfo" + jsonObject.toString());
                        layMatchPreview.setVisibility(View.VISIBLE);
                        // The match type must be stored before oversText is built, because
                        // oversText reads it back from matchType.
                        matchType = jsonObject.optString("match_type");
                        if (!AppUtils.isBlank(jsonObject.optString("tournament_name"))) {
                            tvMatchPreviewTournamentName.setText(jsonObject.optString("tournament_name"));
                        } else {
                            tvMatchPreviewTournamentName.setText(getString(com.norvirex.streaming.R.string.individual_match));
                        }
                        // Ground and city are joined with a comma, for example "Central Ground,
                        // Pune".
                        tvMatchPreviewGroundAndCity.setText(jsonObject.optString("ground_name") + ", " + jsonObject.optString("city_name"));
                        // Unlimited overs ("-1") show the match type, or a test match by default
                        String oversText = jsonObject.optString("overs").equalsIgnoreCase("-1") ? AppUtils.isTheHundred(matchType) ? matchType : "Test Match" : jsonObject.optString("overs") + " OVERS";
                        // Example with round "Final" and overs "20": "Final | 20 OVERS | START AT
                        // 07:30 PM". Without a round name, the first part is dropped.
                        if (!AppUtils.isBlank(jsonObject.optString("tournament_round_name"))) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(jsonObject.optString("tournament_round_name"));
                            sb.append(" | ");
                            sb.append(oversText);
                            sb.append(" | START AT ");
                            sb.append(AppUtils.convertDateFormat(jsonObject.optString("start_datetime"), "yyyy-MM-dd'T'HH:mm:ss", "hh:mm aa").toUpperCase());
                            tvMatchPreviewOvers.setText(sb.toString());
                        } else {
                            StringBuilder sb = new StringBuilder();
                            sb.append(oversText);
                            sb.append(" | START AT ");
                            sb.append(AppUtils.convertDateFormat(jsonObject.optString("start_datetime"), "yyyy-MM-dd'T'HH:mm:ss", "hh:mm aa").toUpperCase());
                            tvMatchPreviewOvers.setText(sb.toString());
                        }
                        // Team objects are required here. A blank logo uses the player placeholder
                        // image.
                        JSONObject teamA = jsonObject.optJSONObject("team_a");
                        tvMatchPreviewTeamAName.setText(teamA.optString("name"));
                        if (AppUtils.isBlank(teamA.optString("logo"))) {
                            ivMatchPreviewTeamALogo.setImageResource(com.norvirex.streaming.R.drawable.ic_placeholder_player);
                        } else {
                            AppUtils.loadImage(StreamingActivity.this, teamA.optString("logo"), ivMatchPreviewTeamALogo, true, true, -1, false, null, "s", "team_logo/");
                        }
                        JSONObject teamB = jsonObject.optJSONObject("team_b");
                        tvMatchPreviewTeamBName.setText(teamB.optString("name"));
                        if (AppUtils.isBlank(teamB.optString("logo"))) {
                            ivMatchPreviewTeamBLogo.setImageResource(com.norvirex.streaming.R.drawable.ic_placeholder_player);
                        } else {
                            AppUtils.loadImage(StreamingActivity.this, teamB.optString("logo"), ivMatchPreviewTeamBLogo, true, true, -1, false, null, "s", "team_logo/");
                        }
                        // captureMatchPreview runs 500 ms after the preview views are filled, on a
                        // Handler bound to this callback's thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                captureMatchPreview();
                            }
                        }, 500L);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public final void getUpcomingMatchInfo() {
        ApiClient.request("get_upcoming_match_info", NorviRexStreaming.component.getUpcomingScorecardInfo(udid, accessToken, matchId), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse error, BaseResponse response) {
                if (error != null) {
                    AppLogger.log("get_upcoming_match_info err " + error);
                    return;
                }
                // The Gson object is reparsed through its string form so showMatchDetails can
                // read it as an org.json JSONObject.
                JsonElement data = (JsonObject) response.getData();
                AppLogger.log("get_upcoming_match_info jsonObject " + data.toString());
                try {
                    JSONObject upcomingMatchInfo = new JSONObject(data.toString());
                    showMatchDetails(upcomingMatchInfo);
                    // Sponsors are fetched only for tournament matches.
                    if (upcomingMatchInfo.optInt("tournament_id") > 0) {
                        fetchSponsors(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Checks the live stream status and schedules the next check
    public final void goLiveStream() {
        AppLogger.log("Match Id  " + matchId);
        GoLiveStreamRequest goLiveStreamRequest = new GoLiveStreamRequest(matchId, broadcastId, streamId);
        // Asks the backend to go live and checks the reply. The poll continues through
        // recordingStopTask on reconnectHandler: every 30 s while live, 10 s when dropped and 5 s
        // while starting. An error reply schedules nothing.
        ApiClient.request("go_live_stream", NorviRexStreaming.component.goLiveBroadcastNow(udid, accessToken, goLiveStreamRequest), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse error, BaseResponse response) {
                if (error != null) {
                    AppLogger.log("go_live_stream err " + error);
                    AppUtils.showToast(error.getMessage(), StreamingActivity.this);
                    return;
                }
                AppLogger.log("go_live_stream response " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response.getData().toString());
                    // A "live" status closes any retry dialog and starts the 30-second poll.
                    // health_status then picks between the warning and the active event.
                    if (jsonObject.optString("status").equalsIgnoreCase("live")) {
                        AppUtils.dismissDialogSafely(alertDialog);
                        reconnectHandler.postDelayed(recordingStopTask, 30000L);
                        if (jsonObject.optString("health_status").equalsIgnoreCase("bad")) {
                            sendEvent("badHealth");
                            if (tvPoorConnection.getVisibility() == View.GONE) {
                                showPoorConnection(getString(com.norvirex.streaming.R.string.poor_connection));
                                // The BAD_HEALTH report is sent only when the warning was hidden,
                                // so one bad spell reports once.
                                sendEventEmail("BAD_HEALTH");
                            }
                        } else if (jsonObject.optString("health_status").equalsIgnoreCase("noData")) {
                            sendEvent("badHealth");
                            if (tvPoorConnection.getVisibility() == View.GONE) {
                                showPoorConnection(getString(com.norvirex.streaming.R.string.no_data_send));
                                sendEventEmail("NO_DATA");
                            }
                        } else {
                            tvPoorConnection.setVisibility(View.GONE);
                            sendEvent("streamActive");
                        }
                        liveIndicatorText.setText(com.norvirex.streaming.R.string.tab_live);
                        liveIndicatorText.setTextColor(ContextCompat.getColor(StreamingActivity.this, com.norvirex.streaming.R.color.red_link));
                        liveIndicatorIcon.setBackgroundResource(com.norvirex.streaming.R.drawable.animated_live);
                        ((AnimationDrawable) liveIndicatorIcon.getBackground()).start();
                        // Show the zoom help overlay only once
                        if (!PrefsManager.open(StreamingActivity.this, AppConstants.PREFS_NAME).getBoolean("pref_key_zoom_help", Boolean.FALSE)) {
                            // The zoom controls and a dimmed overlay appear once. The flag is
                            // saved in preferences, so later streams skip them.
                            controlsLayout.setVisibility(View.VISIBLE);
                            layOverlay.setBackgroundResource(com.norvirex.streaming.R.color.black_50_opacity);
                            PrefsManager.open(StreamingActivity.this, AppConstants.PREFS_NAME).putBoolean("pref_key_zoom_help", true);
                        }
                    } else {
                        // Not live: the branch depends on alertDialog. If the dialog exists but
                        // is no longer showing, the stream is treated as dropped. If it is still
                        // showing or was never created, the stream is treated as still starting.
                        Dialog dialog = alertDialog;
                        if (dialog != null && !dialog.isShowing()) {
                            // No inactive state or dialog while the publish button reads "resume".
                            // Polling still continues.
                            if (!btnPublish.getText().equals("resume")) {
                                sendEvent("streamInactive");
                                if (alertDialog == null) {
                                    showRetryDialog();
                                    sendEventEmail("INACTIVE_STREAM");
                                }
                            }
                            // A dropped stream is checked again every 10 seconds.
                            reconnectHandler.postDelayed(recordingStopTask, 10000L);
                        } else {
                            reconnectHandler.postDelayed(recordingStopTask, 5000L);
                            // The go-live checker starts only on the first not-live reply, and
                            // only while the indicator is not yet live.
                            if (goLiveHandler != null && goLiveAttempt == 0
                                    && !liveIndicatorText.getText().toString().equals(getString(com.norvirex.streaming.R.string.tab_live))) {
                                goLiveHandler.postDelayed(goLiveChecker, 60000L);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Handles a ball command from the message feed. START_BALL and END_BALL drive the record
     * button, so clips start and end with each ball.
     */
    public final void handleBallCommand(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String command = jsonObject.optString("command", "");
            if (command.equalsIgnoreCase("START_BALL")) {
                // START_BALL is ignored while rtmpCamera.isRecording() is true. END_BALL needs it true
                // and a ball in progress. Out-of-order or duplicate commands therefore do nothing.
                if (!rtmpCamera.isRecording()) {
                    // Clears the previous ball's metadata so the next stop does not keep this clip
                    // based on the old ball's flags.
                    ballVideo = null;
                    ballVideoPath = null;
                    isBallInProgress = true;
                    // Clicking the record button starts the clip, through the same code as a
                    // manual tap.
                    btnRecord.callOnClick();
                    if (jsonObject.has("is_auto_ball_video")) {
                        autoBallVideo = jsonObject.optInt("is_auto_ball_video");
                    }
                }
            } else if (command.equalsIgnoreCase("END_BALL")) {
                if (!isBallInProgress || !rtmpCamera.isRecording()) {
                    return;
                }
                // The ball record is built from the command itself. Its boundary and wicket flags
                // decide later whether the clip is kept.
                ballVideo = new BallStatisticsVideo(jsonObject);
                ballVideo.setAutoBallVideo(autoBallVideo);
                // These static values are what syncBallsToServer later sends for the team ids and
                // the inning.
                AppConstants.teamIdA = jsonObject.optInt("teamId_A");
                AppConstants.teamIdB = jsonObject.optInt("teamId_B");
                AppConstants.currentInning = jsonObject.optInt("current_inning");
                // With a non-blank ballVideoPath, the record is saved now and cleared. The stop
                // below then deletes the clip, because ballVideo is null.
                if (!AppUtils.isBlank(ballVideoPath)) {
                    ballVideo.setVideoPath(String.valueOf(ballVideoPath));
                    ballVideo.setVideoDuration(ballVideoDuration);
                    ballSyncManager.insertBallVideo(ballVideo);
                    isBallInProgress = false;
                    ballVideo = null;
                    ballVideoPath = null;
                }
                // This click stops the clip. The button's stop branch keeps or deletes it based on
                // ballVideo.
                btnRecord.callOnClick();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void hideOverlayOptions() {
        this.layOverlay.setBackgroundResource(0);
        this.layOverlayOptions.setVisibility(View.GONE);
        this.btnScore.setText(com.norvirex.streaming.R.string.scores);
    }

    /**
     * Fills the batting and bowling scorecard panels for the current inning from a full-score
     * payload. Lists are shown only when non-empty, so empty data leaves the previous adapters in
     * place.
     */
    public final void setScorecardData(JSONObject jsonObject) {
        try {
            this.battingLayout.setVisibility(View.VISIBLE);
            this.layScorecardDetails.setVisibility(View.VISIBLE);
            // The match type is stored first, because every balls-or-overs label below reads it.
            this.matchType = jsonObject.optString("match_type");
            AppLogger.log("Live Video Stream");
            JSONObject teamA = jsonObject.getJSONObject("team_a");
            JSONObject teamB = jsonObject.getJSONObject("team_b");
            String teamAName = teamA.optString("name");
            String teamBName = teamB.optString("name");
            teamA.optString("logo");
            teamB.optString("logo");
            int currentInningNumber = jsonObject.optInt("current_inning");
            JSONArray teamAInnings = teamA.optJSONArray("innings");
            JSONArray teamBInnings = teamB.optJSONArray("innings");
            JSONArray teamAScorecard = teamA.optJSONArray("scorecard");
            JSONArray teamBScorecard = teamB.optJSONArray("scorecard");
            ArrayList<MatchInning> teamAInningList = new ArrayList<>();
            ArrayList<MatchInning> teamBInningList = new ArrayList<>();
            MatchInning currentInning = null;
            JSONArray batting = null;
            JSONArray bowling = null;
            JSONArray toBeBat = null;
            JSONArray fallOfWickets = null;
            boolean teamABatting = false;
            if (teamAInnings != null && teamAInnings.length() > 0) {
                for (int i = 0; i < teamAInnings.length(); i++) {
                    JSONObject inningObject = teamAInnings.getJSONObject(i);
                    MatchInning inning = new MatchInning(inningObject);
                    inning.setTeamAName(teamAName);
                    inning.setCurrentInning(currentInningNumber);
                    teamAInningList.add(inning);
                    // The current inning's card is scorecard entry 0 of the team that owns the
                    // inning. That team is taken as batting.
                    if (currentInningNumber == inning.getInning()) {
                        batting = teamAScorecard.getJSONObject(0).optJSONArray("batting");
                        bowling = teamAScorecard.getJSONObject(0).optJSONArray("bowling");
                        toBeBat = teamAScorecard.getJSONObject(0).optJSONArray("to_be_bat");
                        fallOfWickets = teamAScorecard.getJSONObject(0).optJSONObject("fall_of_wicket").optJSONArray("data");
                        currentInning = inning;
                        teamABatting = true;
                        break;
                    }
                }
            }
            if (teamBInnings != null && teamBInnings.length() > 0) {
                for (int i = 0; i < teamBInnings.length(); i++) {
                    JSONObject inningObject = teamBInnings.getJSONObject(i);
                    MatchInning inning = new MatchInning(inningObject);
                    inning.setTeamBName(teamBName);
                    inning.setCurrentInning(currentInningNumber);
                    teamBInningList.add(inning);
                    // If both teams list the current inning, team B's scorecard replaces team A's,
                    // while the team names stay with A as batting.
                    if (currentInningNumber == inning.getInning()) {
                        batting = teamBScorecard.getJSONObject(0).optJSONArray("batting");
                        bowling = teamBScorecard.getJSONObject(0).optJSONArray("bowling");
                        toBeBat = teamBScorecard.getJSONObject(0).optJSONArray("to_be_bat");
                        fallOfWickets = teamBScorecard.getJSONObject(0).optJSONObject("fall_of_wicket").optJSONArray("data");
                        currentInning = inning;
                        break;
                    }
                }
            }
            // Setting tvBattingTeam also fills overlayScoreText, since they are the same view.
            // This is what makes the scorecard panels usable.
            if (teamABatting) {
                this.tvBattingTeam.setText(teamAName);
                this.tvBowlingTeam.setText(teamBName);
            } else {
                this.tvBattingTeam.setText(teamBName);
                this.tvBowlingTeam.setText(teamAName);
            }
            if (currentInning != null) {
                this.tvRuns.setText(String.valueOf(currentInning.getTotalRun()));
                this.tvWickets.setText(String.valueOf(currentInning.getTotalWickets()));
                // For match types accepted by isTheHundred, progress is shown in balls with a
                // "balls" label. All others use overs. The bowlingOverLabelText below follows the same
                // rule ("B" or "O").
                this.oversText.setText(AppUtils.isTheHundred(this.matchType) ? currentInning.getBall() : currentInning.getOver());
                this.oversLabelText.setText(AppUtils.isTheHundred(this.matchType) ? getString(com.norvirex.streaming.R.string.balls)
                        : getString(com.norvirex.streaming.R.string.overs));
                this.tvRunsOverlay.setText(String.valueOf(currentInning.getTotalRun()));
                this.tvWicketsOverlay.setText(String.valueOf(currentInning.getTotalWickets()));
                this.tvOversOverlay.setText(AppUtils.isTheHundred(this.matchType) ? currentInning.getBall() : currentInning.getOver());
                this.tvOversLabelOverlay.setText(AppUtils.isTheHundred(this.matchType) ? getString(com.norvirex.streaming.R.string.balls)
                        : getString(com.norvirex.streaming.R.string.overs));
                // Innings 1 to 4 get a label. Any other number leaves the previous label.
                if (currentInning.getInning() == 1) {
                    inningText.setText(getString(com.norvirex.streaming.R.string.first_inning));
                    this.tvInningOverlay.setText(getString(com.norvirex.streaming.R.string.first_inning));
                } else if (currentInning.getInning() == 2) {
                    inningText.setText(getString(com.norvirex.streaming.R.string.second_inning));
                    this.tvInningOverlay.setText(getString(com.norvirex.streaming.R.string.second_inning));
                } else if (currentInning.getInning() == 3) {
                    inningText.setText(getString(com.norvirex.streaming.R.string.third_inning));
                    this.tvInningOverlay.setText(getString(com.norvirex.streaming.R.string.third_inning));
                } else if (currentInning.getInning() == 4) {
                    inningText.setText(getString(com.norvirex.streaming.R.string.fourth_inning));
                    this.tvInningOverlay.setText(getString(com.norvirex.streaming.R.string.fourth_inning));
                }
            }
            ArrayList<MatchScore> battingList = new ArrayList<>();
            ArrayList<InningsData> bowlingList = new ArrayList<>();
            ArrayList<InningsData> fallOfWicketList = new ArrayList<>();
            if (batting != null) {
                for (int i = 0; i < batting.length(); i++) {
                    try {
                        JSONObject batsman = batting.getJSONObject(i);
                        MatchScore matchScore = new MatchScore();
                        matchScore.setPlayerId(batsman.optInt("player_id"));
                        matchScore.setName(batsman.optString("name"));
                        matchScore.setHowToOut(batsman.optString("how_to_out"));
                        matchScore.setRuns(batsman.optInt("runs"));
                        matchScore.setBalls(batsman.optInt("balls"));
                        matchScore.setFours(batsman.optInt("4s"));
                        matchScore.setSixes(batsman.optInt("6s"));
                        matchScore.setMinutes(batsman.optInt("minutes"));
                        battingList.add(matchScore);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (toBeBat != null) {
                for (int i = 0; i < toBeBat.length(); i++) {
                    try {
                        JSONObject batsman = toBeBat.getJSONObject(i);
                        MatchScore matchScore = new MatchScore();
                        matchScore.setPlayerId(batsman.optInt("player_id"));
                        matchScore.setName(batsman.optString("name"));
                        matchScore.setHowToOut("");
                        // Players still to bat get -1 for every statistic and an empty dismissal,
                        // which separates them from batsmen who have batted.
                        matchScore.setRuns(-1);
                        matchScore.setBalls(-1);
                        matchScore.setFours(-1);
                        matchScore.setSixes(-1);
                        matchScore.setMinutes(-1);
                        battingList.add(matchScore);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (battingList.size() > 0) {
                this.battingAdapter = new BattingAdapter(com.norvirex.streaming.R.layout.raw_scorecard, battingList, this);
                batsmenList.setAdapter(this.battingAdapter);
            }
            if (bowling != null) {
                for (int i = 0; i < bowling.length(); i++) {
                    try {
                        JSONObject bowler = bowling.getJSONObject(i);
                        InningsData inningsData = new InningsData();
                        inningsData.setPlayerId(bowler.optInt("player_id"));
                        inningsData.setName(bowler.optString("name"));
                        inningsData.setRuns(bowler.optInt("runs"));
                        inningsData.setWickets(bowler.optInt("wickets", 0));
                        inningsData.setOvers(bowler.optString("overs"));
                        inningsData.setMaidens(bowler.optInt("maidens"));
                        inningsData.setBalls(bowler.optString("balls"));
                        bowlingList.add(inningsData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The bowling column header is "B" for balls or "O" for overs, following the same
            // isTheHundred rule.
            bowlingOverLabelText.setText(AppUtils.isTheHundred(this.matchType) ? "B" : "O");
            if (bowlingList.size() > 0) {
                this.bowlingAdapter = new BowlingAdapter(com.norvirex.streaming.R.layout.raw_scorecard_bowling, bowlingList, this, this.matchType);
                bowlersList.setAdapter(this.bowlingAdapter);
            }
            AppLogger.log("Fall of Wickets " + fallOfWickets);
            if (fallOfWickets != null) {
                for (int i = 0; i < fallOfWickets.length(); i++) {
                    try {
                        JSONObject wicket = fallOfWickets.getJSONObject(i);
                        InningsData inningsData = new InningsData();
                        inningsData.setName(wicket.optString("dismiss_player_name"));
                        inningsData.setRuns(wicket.optInt("run"));
                        inningsData.setWickets(wicket.optInt("wicket"));
                        inningsData.setOvers(wicket.optString("over"));
                        fallOfWicketList.add(inningsData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Fall-of-wicket rows carry the dismissed player, team runs, wicket number and over.
            if (fallOfWicketList.size() > 0) {
                this.fallOfWicketAdapter = new FallOfWicketAdapter(com.norvirex.streaming.R.layout.raw_fall_of_wickets, fallOfWicketList, this);
                fallOfWicketsList.setAdapter(this.fallOfWicketAdapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a ticker message: shows the ticker, hides any summary panel and updates the score
     * from the message's "data" object.
     */
    public final void setTickerData(String message) {
        try {
            this.tickerLayout.setVisibility(View.VISIBLE);
            this.layMatchSummary.setVisibility(View.GONE);
            AppLogger.log("Live Video Stream");
            JSONObject jsonObject = new JSONObject(message).getJSONObject("data");
            AppLogger.log("Ticker data " + jsonObject);
            updateScoreboard(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes {"event": name} on the scorer alert channel. Events used here include batteryLow,
     * badHealth, streamActive, streamInactive and streamingStops.
     */
    public final void sendEvent(String eventName) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("event", eventName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NorviRexStreaming.getInstance().publishScorerAlert(obj.toString());
    }


    @Override
    public void onConnectionStartedRtmp(String message) {

    }

    /**
     * Initialize AWS S3 Client.
     */
    public void initS3Client(AWSCredentials awsCredentials) {
        // The region is read from AppConstants.region, as stored by fetchS3Credentials. The
        // transfer utility is built last, because it needs this client.
        s3Client = new AmazonS3Client(awsCredentials);
        s3Client.setRegion(Region.getRegion(AppConstants.region));
        initTransferUtility();
    }

    @Override
    public void onAuthSuccessRtmp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(StreamingActivity.this, "Auth success", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a full-width image at the top of the stream. The width is scaled to the screen's
     * height-to-width ratio and the height to 100%.
     */
    public final void applyBitmapFilter(Bitmap layoutBitmap) {


        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        layoutBitmap.compress(Bitmap.CompressFormat.JPEG, 30, outstr);
        byte[] byteArray = outstr.toByteArray();
        Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

        // The input bitmap is recycled here, so callers must not use it afterwards.
        layoutBitmap.recycle();


        ImageObjectFilterRender imageFilter = new ImageObjectFilterRender();
        rtmpCamera.getGlInterface().setFilter(imageFilter);

        imageFilter.setImage(bmp);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Arguments are width then height, so the result is height*100/width. On a 1920x1080
        // screen that is 56.
        float percentage = computePercent(metrics.widthPixels, metrics.heightPixels);

        imageFilter.setScale(percentage, 100);
        imageFilter.setPosition(TranslateTo.TOP);

        // Only a hint to the runtime to collect garbage, after the old bitmaps are released.
        System.gc();

    }

    /**
     * Shows the boundary card with the shot's power, impact, velocity and twist. Timeline: the
     * card appears at 2.0 s, is drawn onto the stream at 2.5 s, is hidden at 9.0 s, and the ticker
     * returns at 9.5 s.
     */
    public final void showBoundaryAnimation(BallData ballData) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                layBoundary.setVisibility(View.VISIBLE);

                // A four, or four extra runs, uses the fours image; anything else uses the sixes
                // image.
                if (ballData.getRun() == 4 || ballData.getExtraRun() == 4) {
                    ivBoundary.setImageResource(R.drawable.fours_screen);
                } else {
                    ivBoundary.setImageResource(R.drawable.sixs_screen);
                }

                tvPower.setText(ballData.getPower());
                tvImpact.setText(ballData.getImpact());
                tvVelocity.setText(ballData.getVelocity());
                tvTwist.setText(ballData.getTwist());

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap imageBitmap = Bitmap.createBitmap(layBoundary.getWidth(),
                                layBoundary.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(imageBitmap);
                        layBoundary.draw(canvas);
                        applyBitmapFilter(imageBitmap, layBoundary);
                    }
                }, 500);

                //hide it after 7 secs
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layBoundary.setVisibility(View.GONE);

                        captureScoreboard();
                    }
                }, 7000);
            }
        }, 2000);
    }

    /**
     * Takes the first ball of the first over entry and passes it to the animation logic. An empty
     * or null array does nothing.
     */
    public final void processLatestOver(JSONArray arr, int isUndo) {
        if (arr != null && arr.length() > 0) {
            BallData ballData = null;
            try {
                JSONArray mArrBalls = arr.getJSONObject(0).getJSONArray("match_over_balls");
                ballData = new BallData(mArrBalls.getJSONObject(0));

                handleBallEvent(ballData, isUndo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void uploadFile(File fileToUpload) {
        AppLogger.log("name " + fileToUpload.getName());
        // Initiate the upload
        TransferObserver observer = transferUtility.upload(
                AppConstants.bucketName,
                matchId + "/" + fileToUpload.getName(),
                fileToUpload
        );

        handleUploadTransfer(observer);
    }



    /**
     * Show raw animation overlay.
     */
    public final void showRawAnimation(int animRawId, int widthPercentage, int heightPercentage) {
        try {
            // The GIF is read from a raw resource and set as the stream filter. setScale takes
            // percentages of the frame, for example 54 by 40 for the boundary animations.
            GifObjectFilterRender filter = new GifObjectFilterRender();
            InputStream is = getResources().openRawResource(animRawId);
            filter.setGif(is);

            rtmpCamera.getGlInterface().setFilter(filter);
            filter.setScale(widthPercentage, heightPercentage);
            filter.setPosition(TranslateTo.CENTER);
            // Each animation filter is also handed to eventTracker.
            eventTracker.addFilter(filter);
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handle ball event and trigger the corresponding animation.
     */
    public final void handleBallEvent(BallData ballData, int isUndo) {
        // Undo updates never animate.
        if (isUndo == 1)
            return;

        if (ballData.getIsOut() == 1) {

            // The same wicket arriving again in a later update is not animated twice.
            if (lastWicketBallId.equalsIgnoreCase(ballData.getBall()))
                return;

            lastWicketBallId = ballData.getBall();

            AppLogger.log("Strike is  " + ballData.getOutHow());

            // A dismissal text containing "SR:0.00" plays the duck animation; any other wicket
            // plays the red W.
            if (ballData.getOutHow().contains("SR:0.00")) {
                showRawAnimation(R.raw.duck_out_new, 18, 31);
            } else {
                showRawAnimation(R.raw.w_without_bg_red, 24, 36);
            }

            scheduleScreenshot();


        } else if (ballData.getBoundary() == 1) {

            // Example: run 6 with extra run 0 plays the sixes GIF. Without power data it then goes
            // straight to scheduleScreenshot.
            if (ballData.getRun() == 4 || ballData.getExtraRun() == 4) {
                showRawAnimation(R.raw.fours, 54, 40);
            } else {
                showRawAnimation(R.raw.sixs, 54, 40);
            }

            if (AppUtils.isBlank(ballData.getPower())) {
                scheduleScreenshot();
            } else {
                showBoundaryAnimation(ballData);
            }
        }
    }

    /**
     * Central handler for every score update, from REST or from the ticker feed. It refreshes
     * ticker fields, the summary line, batsmen, bowler and recent over, then chooses which overlay
     * to put on the stream. isTickerUpdate marks feed updates.
     */
    public final void updateScoreboard(JSONObject mJsonObjMatch, boolean isTickerUpdate) {
        try {
            layMatch.setVisibility(View.VISIBLE);
            layMatchDetails.setVisibility(View.GONE);
            int current_inning = mJsonObjMatch.optInt("current_inning");
            final int isUndo = mJsonObjMatch.optInt("is_undo");
            int matchInning = mJsonObjMatch.optInt("match_inning");

            // tournamentId is set to the tournament id from the payload.
            tournamentId = mJsonObjMatch.optInt("tournament_id");
            // The ground id and, on the line above, the tournament id are refreshed on every
            // update; sponsor requests use both.
            groundId = mJsonObjMatch.optInt("ground_id");
            JSONObject matchSummary = mJsonObjMatch.optJSONObject("match_summary");
            int totalMatchOvers = mJsonObjMatch.optInt("overs");
            matchType = mJsonObjMatch.optString("match_type");

            // Example: two updates in a row with "INNING-BREAK" handle the break on the first and
            // set currentEventType to "" on the second.
            if (!lastEventType.equalsIgnoreCase(mJsonObjMatch.optString("match_event_type"))) {
                currentEventType = mJsonObjMatch.optString("match_event_type");
                lastEventType = currentEventType;
            } else {
                currentEventType = "";
            }

            // A non-blank result sends this update into the end-of-match branch below.
            matchResult = mJsonObjMatch.optString("match_result");

            JSONObject mJsonObjTeamA = mJsonObjMatch.optJSONObject("team_a");
            JSONObject mJsonObjTeamB = mJsonObjMatch.optJSONObject("team_b");


            ArrayList<MatchInning> matchInningTeamA = new ArrayList<>();
            ArrayList<MatchInning> matchInningTeamB = new ArrayList<>();
            JSONArray jInningsTeamA = mJsonObjTeamA.optJSONArray("innings");
            JSONArray jInningsTeamB = mJsonObjTeamB.optJSONArray("innings");

            // teamAName and teamBName are replaced with the team names on every update.
            teamAName=mJsonObjTeamA.optString("name");
            teamBName=mJsonObjTeamB.optString("name");

            // matchStartTime becomes the match start time reformatted from ISO-style local time to
            // "dd-MMM-yy hh:mm aa".
            matchStartTime=AppUtils.convertDateFormat(mJsonObjMatch.optString("start_datetime"),"yyyy-MM-dd'T'HH:mm:ss","dd-MMM-yy hh:mm aa");

            // All innings of both teams are parsed. The live inning is then found by comparing
            // with current_inning.
            if (jInningsTeamA != null && jInningsTeamA.length() > 0) {

                for (int i = 0; i < jInningsTeamA.length(); i++) {
                    JSONObject jInningTeamA = jInningsTeamA.getJSONObject(i);
                    MatchInning matchInningA = new MatchInning(jInningTeamA);

                    matchInningTeamA.add(matchInningA);
                }
            }

            if (jInningsTeamB != null && jInningsTeamB.length() > 0) {
                for (int i = 0; i < jInningsTeamB.length(); i++) {
                    JSONObject jInningTeamB = jInningsTeamB.getJSONObject(i);
                    MatchInning matchInningB = new MatchInning(jInningTeamB);
                    matchInningTeamB.add(matchInningB);
                }
            }

            MatchInning liveInningA = null;
            MatchInning liveInningB = null;
            JSONObject battingTeam = null;
            JSONObject bowlingTeam = null;

            // The team A loop runs first and the team B loop second, so team B wins if both list
            // the current inning. One of them must match, because liveInningA is used without a
            // null check.
            for (int i = 0; i < matchInningTeamA.size(); i++) {
                if (matchInningTeamA.get(i).getInning() == current_inning) {
                    liveInningA = matchInningTeamA.get(i);
                    liveInningB = matchInningTeamB.get(0);

                    battingTeam = mJsonObjTeamA;
                    bowlingTeam = mJsonObjTeamB;
                    updateInningViews(mJsonObjTeamA, matchInningTeamA.get(i), isTickerUpdate);
                    break;
                }
            }

            for (int i = 0; i < matchInningTeamB.size(); i++) {
                if (matchInningTeamB.get(i).getInning() == current_inning) {
                    liveInningA = matchInningTeamB.get(i);
                    liveInningB = matchInningTeamA.get(0);
                    battingTeam = mJsonObjTeamB;
                    bowlingTeam = mJsonObjTeamA;

                    updateInningViews(mJsonObjTeamB, matchInningTeamB.get(i), isTickerUpdate);
                    break;
                }
            }

            // The run total of the live inning; it is not read elsewhere in this class.
            currentRuns = liveInningA.getTotalRun();

            if (!TextUtils.isEmpty(liveInningA.getCurrentRunRate())) {
                currentRunRateText.setText("CRR: " + liveInningA.getCurrentRunRate());
            }

            if (matchSummary != null) {
                if (!AppUtils.isBlank(matchSummary.optString("summary").trim())) {
                    String requiredRunRate = matchSummary.optString("rrr");
                    String summary = matchSummary.optString("summary").trim();

                    // Example: "Team B require 45 runs in 30 balls" becomes "Need  45 runs in 30
                    // balls". The split keeps the space after "require", which gives a double
                    // space.
                    if (summary.contains("require")) {
                        summary = "Need " + summary.split("require")[1];
                    }


                    inningNameText.setText(summary);

                    // The required rate is shown only when it is non-blank and not "0.00".
                    // Otherwise its previous visibility and text remain.
                    if (!AppUtils.isBlank(requiredRunRate) && !requiredRunRate.equalsIgnoreCase("0.00")) {
                        requiredRunRateText.setVisibility(View.VISIBLE);
                        requiredRunRateText.setText("RRR: " + requiredRunRate);
                    }
                }


            }

            // At the break after the first inning, the target line is built from the first
            // inning's total.
            if (matchInning == 1 && currentEventType.equalsIgnoreCase("INNING-BREAK")) {
                if (battingTeam != null) {
                    if (liveInningA.getInning() == 1) {
                        inningBreakTickerLayout.setVisibility(View.VISIBLE);
                        inningBreakTeamScoreText.setText(battingTeam.optString("name") + " " + liveInningA.getScore());
                        inningBreakOverText.setText(liveInningA.getOversPlayed());
                        // Example: 150 runs in 20 overs gives a target of 151 and "(RR 7.55)". The
                        // comma replace keeps a dot in locales that format with commas.
                        int requiredRun = liveInningA.getTotalRun() + 1;

                        String crr = new DecimalFormat("##.##").format(requiredRun / (float) totalMatchOvers).replace(",", ".");

                        String requiredRunToWin = bowlingTeam.optString("name") + " need " + requiredRun + " in " + totalMatchOvers + " overs (RR " + crr + ")";
                        inningBreakStatementText.setText(requiredRunToWin);
                    }
                }
            }

            // This checks the raw event type, so the INNING-BREAK label appears even on repeated
            // break updates.
            if (current_inning == 1 && mJsonObjMatch.optString("match_event_type").equalsIgnoreCase("INNING-BREAK")) {
                inningNameText.setText("INNING-BREAK");
            }

            if (mJsonObjMatch.optJSONObject("batsmen") != null) {
                JSONObject batsmen = mJsonObjMatch.optJSONObject("batsmen");
                // A length above 2 skips an empty "{}" object.
                if (batsmen != null && batsmen.optJSONObject("sb") != null && batsmen.optJSONObject("sb").toString().trim().length() > 2) {
                    showBatsman(1, batsmen.optJSONObject("sb"));
                }

                if (batsmen != null && batsmen.optJSONObject("nsb") != null && batsmen.optJSONObject("nsb").toString().trim().length() > 2) {
                    showBatsman(2, batsmen.optJSONObject("nsb"));
                }
            }

            if (mJsonObjMatch.optJSONObject("bowlers") != null) {
                JSONObject bowlers = mJsonObjMatch.optJSONObject("bowlers");
                if (bowlers != null && bowlers.optJSONObject("sb") != null) {
                    showBowler(1, bowlers.optJSONObject("sb"));
                }
            }

            if (!AppUtils.isBlank(mJsonObjMatch.optString("recent_over"))) {
                String recentOver = mJsonObjMatch.optString("recent_over");

                thisOverText.setText(recentOver);

                // Scrolls to the end so the latest balls of the over are visible.
                inningScroll.fullScroll(View.FOCUS_RIGHT);
            }

            // Read after updateInningViews has already set the new over, so the new-over check
            // sees this update's value.
            String currentOverWithBalls = infoLabel.getText().toString();

            AppLogger.log("eventType " + currentEventType);
            // Branch order sets priority: a result beats an inning break, which beats a completed
            // over. Only ordinary balls reach the animation step.
            if (!AppUtils.isBlank(matchResult)) {

                if (isOfficial == 0) {
                    endLiveStreamByJson();
                    return;
                }

                // 7500*6 is 45000 ms. The full overlay appears after 30 s and stays for 45 s,
                // while the ticker is drawn in the meantime after 500 ms.
                captureLayoutAfterDelay(7500 * 6);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap imageBitmap = Bitmap.createBitmap(tickerLayout.getWidth(),
                                tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(imageBitmap);
                        tickerLayout.draw(canvas);
                        applyOverlayFilter(imageBitmap);

                    }
                }, 500);

            } else if (currentEventType.equalsIgnoreCase("INNING-BREAK")) {

                // An unofficial stream ends at an inning break only when bitrateKbps is 1 and this
                // is a ticker update.
                if (isOfficial == 0 && bitrateKbps == 1 && isTickerUpdate) {
                    endLiveStreamByJson();
                    return;
                }

                // The scorecard stays for 45000 ms at an inning break.
                captureScorecardDelayed(7500 * 6);

            } else if (currentOverWithBalls.contains(".") && currentOverWithBalls.split("\\.")[1].equalsIgnoreCase("0") && !currentOverWithBalls.split("\\.")[0].equalsIgnoreCase(lastOver)) {
                // a new over has just been completed
                lastOver = currentOverWithBalls.split("\\.")[0];

                // Example: the label moves to "12.0" with lastOver "11". lastOver becomes "12" and
                // the scorecard shows for 20000 ms; a repeat "12.0" update then falls through to
                // the plain ticker.
                captureScorecardDelayed(2500 * 8);

            } else {
                // The ticker is drawn after 500 ms so new text has laid out.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap imageBitmap = Bitmap.createBitmap(tickerLayout.getWidth(),
                                tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(imageBitmap);
                        tickerLayout.draw(canvas);
                        applyOverlayFilter(imageBitmap);
                    }
                }, 500);

                // The ball animation runs at 1500 ms, after the ticker redraw, so the animation
                // filter replaces the ticker image.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processLatestOver(mJsonObjMatch.optJSONArray("commentary_with_over_summary"), isUndo);
                    }
                }, 1500);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the ticker onto the stream after 500 ms. It is used after the boundary card is hidden.
     */
    public final void captureScoreboard() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap imageBitmap = Bitmap.createBitmap(tickerLayout.getWidth(),
                        tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(imageBitmap);
                tickerLayout.draw(canvas);
                applyOverlayFilter(imageBitmap);

            }
        }, 500);
    }


    /**
     * Builds the ten menu entries once, each with its display seconds from preferences (default
     * 4). The names must match the strings the click handler compares against.
     */
    public final void initOverlayOptions() {

        PrefsManager sharedPreference = PrefsManager.open(this, AppConstants.PREFS_NAME);

        overlayItems.add(new OverlayItem(getString(R.string.match_preview), sharedPreference.getIntOrDefault("key_match_preview_second", 4), R.drawable.ic_match_preview));
        overlayItems.add(new OverlayItem(getString(R.string.match_summary), sharedPreference.getIntOrDefault("key_match_summary_second", 4), R.drawable.ic_match_summary));
        overlayItems.add(new OverlayItem(getString(R.string.batting_scorecard), sharedPreference.getIntOrDefault("key_batting_scorecard_second", 4), R.drawable.ic_batting_scorecard));
        overlayItems.add(new OverlayItem(getString(R.string.bowling_scorecard), sharedPreference.getIntOrDefault("key_bowling_scorecard_second", 4), R.drawable.ic_bowling_scorecard));
        overlayItems.add(new OverlayItem(getString(R.string.partnership), sharedPreference.getIntOrDefault("key_partnership_second", 4), R.drawable.ic_partnership));
        overlayItems.add(new OverlayItem(getString(R.string.playing_xi), sharedPreference.getIntOrDefault("key_playing_xi_second", 4), R.drawable.ic_playing_xi));
        overlayItems.add(new OverlayItem(getString(R.string.player_of_the_match), sharedPreference.getIntOrDefault("key_player_of_the_match_second", 4), R.drawable.ic_player_of_the_match));
        overlayItems.add(new OverlayItem(getString(R.string.striker_batsman_career), sharedPreference.getIntOrDefault("key_sb_batsman_score_second", 4), R.drawable.ic_striker_batsman_career));
        overlayItems.add(new OverlayItem(getString(R.string.non_striker_batsman_career), sharedPreference.getIntOrDefault("key_nsb_batsman_score_second", 4), R.drawable.ic_non_striker_batsman_career));
        overlayItems.add(new OverlayItem(getString(R.string.bowler_career), sharedPreference.getIntOrDefault("key_bowler_score_second", 4), R.drawable.ic_bowler_profile));


        overlayOptionsAdapter = new OverlayAdapter(this, overlayItems);
        recyclerViewOverlayOptions.setAdapter(overlayOptionsAdapter);
    }

    public final void updatePartnership(JSONObject mJsonObjPartnership) {
        // The panel is made visible before parsing, so a missing array leaves it visible with the
        // previous values.
        layPartnership.setVisibility(View.VISIBLE);
        ArrayList<PartnershipModel> partnershipDatas = new ArrayList<>();
        try {

            matchType = mJsonObjPartnership.optString("match_type");
            JSONArray mPartnerChipDataArr = mJsonObjPartnership.getJSONArray("partnership_data");
            JSONArray mArrScoreData = mJsonObjPartnership.getJSONArray("score_data");


            Gson gson = new Gson();
            for (int i = 0; i < mPartnerChipDataArr.length(); i++) {
                partnershipDatas.add(gson.fromJson(mPartnerChipDataArr.getJSONObject(i).toString(), PartnershipModel.class));
            }


            String teamName = "";
            int teamId = 0, inning = 0;
            // The first partnership entry decides which team, inning and name the panel shows.
            // With no entries, team id 0 and inning 0 are used.
            if (partnershipDatas.size() > 0) {
                teamId = partnershipDatas.get(0).getTeamId();
                inning = partnershipDatas.get(0).getInning();
                teamName = partnershipDatas.get(0).getTeamName();

            }

            JSONObject objScoreData = null;
            // score_data is matched by team id to the first partnership's team. With no match, the
            // totals keep their previous text.
            for (int i = 0; i < mArrScoreData.length(); i++) {
                JSONObject scoreData = mArrScoreData.getJSONObject(i);
                if (teamId == scoreData.optInt("team_id")) {
                    objScoreData = scoreData;
                    break;
                }
            }

            PartnershipAdapter partnershipAdapter = new PartnershipAdapter(this, partnershipDatas);
            recyclerPartnership.setAdapter(partnershipAdapter);

            if (objScoreData != null) {
                tvExtrasPartnership.setText(String.valueOf(objScoreData.optInt("total_extra")));
                tvOversPartnership.setText(String.valueOf(objScoreData.optString(AppUtils.isTheHundred(matchType) ? "balls_played" : "overs_played")));
                tvOversPartnershipLabel.setText((AppUtils.isTheHundred(matchType) ? getString(R.string.balls) : getString(R.string.overs)));
                tvScorePartnership.setText(objScoreData.optInt("total_run") + "/" + objScoreData.optInt("total_wicket"));
            }
            tvTeamNamePartnership.setText(teamName);


            // Innings 1 to 4 get a label. Any other value leaves the previous label.
            if (inning == 1) {
                tvInningPartnership.setText(getString(R.string.first_inning));
            } else if (inning == 2) {
                tvInningPartnership.setText(getString(R.string.second_inning));
            } else if (inning == 3) {
                tvInningPartnership.setText(getString(R.string.third_inning));
            } else if (inning == 4) {
                tvInningPartnership.setText(getString(R.string.fourth_inning));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthErrorRtmp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(StreamingActivity.this, "Auth error", Toast.LENGTH_SHORT).show();
                if (progressDialog != null && progressDialog.isShowing()) {
                    AppUtils.dismissDialogSafely(progressDialog);
                }



            }
        });
    }

    /**
     * Fills the player-of-the-match card from a Player. The title and team come from the first
     * non-null innings block, and the batting and bowling lines are filled only for type 1.
     */
    public final void showPlayerOfTheMatch(Player pom) {
        viewPlayerOfTheMatch.setVisibility(View.VISIBLE);
        TextView tvTitle = viewPlayerOfTheMatch.findViewById(R.id.tvTitle);
        TextView tvTeamName = viewPlayerOfTheMatch.findViewById(R.id.tvTeamName);
        TextView tvPlayerName =  viewPlayerOfTheMatch.findViewById(R.id.tvPlayerName);
        TextView txtBatting = viewPlayerOfTheMatch.findViewById(R.id.txt_batting);
        TextView txtBowling = viewPlayerOfTheMatch.findViewById(R.id.txt_bowling);
        ImageView ivDivider = viewPlayerOfTheMatch.findViewById(R.id.ivDivider);
        ImageView ivProTag = viewPlayerOfTheMatch.findViewById(R.id.ivProTag);
        ImageView ivPlayer = viewPlayerOfTheMatch.findViewById(R.id.ivPlayer);
        LinearLayout rlMain = viewPlayerOfTheMatch.findViewById(R.id.rlMain);
        LinearLayout llMain = viewPlayerOfTheMatch.findViewById(R.id.llMainData);
        TextView tvTeamRunOrWicket = viewPlayerOfTheMatch.findViewById(R.id.tvTeamRunOrWicket);
        TextView tvRunWicketStatus = viewPlayerOfTheMatch.findViewById(R.id.tvRunWicketStatus);

        AppLogger.log("GET ENDORSE:" + pom.getEndorse() + " IS LOGGED IN ENDORSE:" + pom.getIsEndorsed());

        ivProTag.setVisibility(pom.getIsPlayerPro() == 1 ? View.VISIBLE : View.GONE);
        AppUtils.loadImage(this,pom.getPhoto(), ivPlayer,true,true,-1,false,null, "sq", "user_profile/");

        if (pom.getScoreInfoBat1st() != null) {
            tvTitle.setText(pom.getScoreInfoBat1st().getMatchTitle());
            tvTeamName.setText(pom.getScoreInfoBat1st().getTeamName());
        } else if (pom.getScoreInfoBowl1st() != null) {
            tvTitle.setText(pom.getScoreInfoBowl1st().getMatchTitle());
            tvTeamName.setText(pom.getScoreInfoBowl1st().getTeamName());
        } else if (pom.getScoreInfoBat2nd() != null) {
            tvTitle.setText(pom.getScoreInfoBat2nd().getMatchTitle());
            tvTeamName.setText(pom.getScoreInfoBat2nd().getTeamName());
        } else if (pom.getScoreInfoBowl2nd() != null) {
            tvTitle.setText(pom.getScoreInfoBowl2nd().getMatchTitle());
            tvTeamName.setText(pom.getScoreInfoBowl2nd().getTeamName());
        }

        tvPlayerName.setText(pom.getPlayerName());
        // Only type 1 hides the run-or-wicket summary and fills the stat lines. Other types keep
        // the views' existing content.
        if (pom.getType() == 1) {
            tvRunWicketStatus.setVisibility(View.GONE);
            tvTeamRunOrWicket.setVisibility(View.GONE);

            // Without first-innings batting, the card shows bowling only, and the divider is
            // hidden.
            if (pom.getScoreInfoBat1st() == null) {
                ivDivider.setVisibility(View.GONE);
                txtBatting.setVisibility(View.GONE);

                if (pom.getScoreInfoBowl1st() != null && pom.getScoreInfoBowl1st().getBowlOver() != null) {
                    txtBowling.setVisibility(View.VISIBLE);
                    // Values are separated by four non-breaking spaces wrapped in colored font
                    // tags. A second innings is added on a new line.
                    String side1 = pom.getScoreInfoBowl1st().getBowlOver() + "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBowl1st().getMaidenOvers() + "" +
                             "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBowl1st().getBowlRun() +
                             "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBowl1st().getBowlWicket() +
                             "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBowl1st().getBowlEco();
                    if (pom.getScoreInfoBowl2nd() != null && pom.getScoreInfoBowl2nd().getBowlOver() != null) {
                        String side2 = pom.getScoreInfoBowl2nd().getBowlOver() + "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBowl2nd().getMaidenOvers() + "" +
                                 "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBowl2nd().getBowlRun() +
                                 "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBowl2nd().getBowlWicket() +
                                 "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBowl2nd().getBowlEco();
                        txtBowling.setText(Html.fromHtml(side1 + "<br/>" + side2));
                    } else {
                        txtBowling.setText(Html.fromHtml(side1));
                    }
                } else {
                    txtBowling.setVisibility(View.GONE);
                    ivDivider.setVisibility(View.GONE);
                }

            } else {
                // With batting data, the headline shows runs only and the batting lines are
                // filled. Bowling follows the same rules as above.
                tvTeamRunOrWicket.setText(pom.getScoreInfoBat1st().getOnlyRuns());
                txtBatting.setVisibility(View.VISIBLE);
                String side1 = pom.getScoreInfoBat1st().getBatRun() + "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBat1st().getBatFour() + "" +
                         "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBat1st().getBatSix() +
                         "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBat1st().getStrikeRate();
                if (pom.getScoreInfoBat2nd() != null && pom.getScoreInfoBat2nd().getBatFour() != null) {
                    String side2 = pom.getScoreInfoBat2nd().getBatRun() + "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBat2nd().getBatFour() + "" +
                             "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBat2nd().getBatSix() +
                             "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBat2nd().getStrikeRate();
                    txtBatting.setText(Html.fromHtml(side1 + "<br/>" + side2));

                } else {
                    txtBatting.setText(Html.fromHtml(side1));
                }

                if (pom.getScoreInfoBowl1st() != null && pom.getScoreInfoBowl1st().getBowlOver() != null) {
                    txtBowling.setVisibility(View.VISIBLE);
                    String bowlingSide1 = pom.getScoreInfoBowl1st().getBowlOver() + "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBowl1st().getMaidenOvers() + "" +
                             "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBowl1st().getBowlRun() +
                             "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBowl1st().getBowlWicket() +
                             "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBowl1st().getBowlEco();
                    if (pom.getScoreInfoBowl2nd() != null && pom.getScoreInfoBowl2nd().getBowlOver() != null) {
                        String bowlingSide2 = pom.getScoreInfoBowl2nd().getBowlOver() + "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBowl2nd().getMaidenOvers() + "" +
                                 "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBowl2nd().getBowlRun() +
                                 "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBowl2nd().getBowlWicket() +
                                 "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBowl2nd().getBowlEco();
                        txtBowling.setText(Html.fromHtml(bowlingSide1 + "<br/>" + bowlingSide2));
                    } else {
                        txtBowling.setText(Html.fromHtml(bowlingSide1));
                    }
                } else {
                    txtBowling.setVisibility(View.GONE);
                    ivDivider.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Turns resolution into encoder settings. 480p gives 720x480 at 512000 bit/s, 720p gives
     * 1280x720 at 1536000, and 1080p or any unknown value gives 1920x1080 at 3072000.
     */
    public final void applyVideoFormat() {
        AppLogger.log("format  "+resolution);
        // A blank value becomes "720p" and is stored back, so later reports send "720p".
        if (AppUtils.isBlank(resolution))
            resolution = "720p";

        if (resolution.equalsIgnoreCase("480p")) {
            videoWidth = 720;
            videoHeight = 480;
            videoBitrate = 500 * 1024;
        } else if (resolution.equalsIgnoreCase("720p")) {
            videoWidth = 1280;
            videoHeight = 720;
            videoBitrate = 1500 * 1024;
        } else if (resolution.equalsIgnoreCase("1080p")) {
            videoWidth = 1920;
            videoHeight = 1080;
            videoBitrate = 3000 * 1024;
        } else {
            videoWidth = 1920;
            videoHeight = 1080;
            videoBitrate = 3000 * 1024;
        }
    }

    /**
     * Shows a panel's bitmap at the top of the stream, scaled to the panel's share of the display.
     * It also leaves only that panel visible on the screen.
     */
    public final void  applyBitmapFilter(Bitmap bitmap, View mOverlayLayout) {
        // Only the panel that goes over the video stays on the screen.
        hideScoreOverlay();
        mOverlayLayout.setVisibility(View.VISIBLE);

        // The same JPEG quality-30 round trip as the ticker path. Unlike the one-argument
        // overload, the input bitmap is not recycled.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bos);
        byte[] array = bos.toByteArray();
        Bitmap bitmapnew = BitmapFactory.decodeByteArray(array, 0, array.length);

        ImageObjectFilterRender bmpFilter = new ImageObjectFilterRender();
        rtmpCamera.getGlInterface().setFilter(bmpFilter);
        bmpFilter.setImage(bitmapnew);

        DisplayMetrics metrics = getResources()
                .getDisplayMetrics();
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;
        // Example: a 1920x1080 display and a 1200x700 panel give 62 and 64, because both percents
        // are truncated integers.
        bmpFilter.setScale(
                computePercent(displayWidth, mOverlayLayout.getWidth()),
                computeProgressPercent(displayHeight, mOverlayLayout.getHeight()));
        bmpFilter.setPosition(TranslateTo.TOP);
    }

    @Override
    public void onConnectionSuccessRtmp() {
        runOnUiThread(() -> {
            Toast.makeText(StreamingActivity.this, "Connection Successful", Toast.LENGTH_SHORT).show();
            // A RESUMED report is sent on every successful connection, the first one included.
            sendEventEmail("RESUMED");
        });
    }


    /**
     * Fills the title, score and over or ball label for one innings. lastInningScore is updated
     * only when isTickerUpdate is false.
     */
    public final void updateInningViews(JSONObject inningsObjectFirst, MatchInning first, boolean isTickerUpdate) {
        // The title comes from the team object. The score comes from the parsed inning.
        tvTitle.setText(inningsObjectFirst.optString("name"));
        String score = first.getScore();
        if (!AppUtils.isBlank(score)) {
            // A score containing "&" is passed through colorizeAfterAmpersand. Any other non-empty score is
            // shown as it is.
            if (score.contains("&"))
                tvScore.setText(AppUtils.colorizeAfterAmpersand(score));
            else
                tvScore.setText(score);
        }

        // "Yet To Bat" clears the over label. This branch does not change lastInningScore.
        if(score.equalsIgnoreCase("Yet To Bat"))
            infoLabel.setText("");
        else if (AppUtils.isTheHundred(matchType)) {
            if (!AppUtils.isBlank(first.getBall())) {
                infoLabel.setText(first.getBall());
                // Feed updates do not move the baseline, so scoreChecker compares against the
                // label from the last REST load or its own previous check.
                if (!isTickerUpdate)
                    lastInningScore = first.getBall();
            } else
                infoLabel.setText("");
        } else {
            if (!AppUtils.isBlank(first.getOver())) {
                infoLabel.setText(first.getOver());
                if (!isTickerUpdate)
                    lastInningScore = first.getOver();
            } else {
                infoLabel.setText("");
            }
        }

    }



    /**
     * Asks before leaving. Confirming cancels all five polls and then closes the screen in one of
     * three ways, depending on live state and recording.
     */
    @Override
    public void onBackPressed() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        // Each poll is removed from the handler that carries it, so nothing
                        // reports or reconnects after the user leaves.
                        if (reconnectHandler != null)
                            reconnectHandler.removeCallbacks(recordingStopTask);
                        if (retryHandler != null)
                            retryHandler.removeCallbacks(refreshRunnable);
                        if (mainHandler != null)
                            mainHandler.removeCallbacks(overlayRunnable);
                        if (scoreCheckHandler != null)
                            scoreCheckHandler.removeCallbacks(scoreChecker);
                        if (goLiveHandler != null)
                            goLiveHandler.removeCallbacks(goLiveChecker);
                        isLive = true;
                        matchEnded = true;
                        // Leaving before the indicator turned live first sends
                        // BACK_WITHOUT_GO_LIVE, and that request's reply closes the screen.
                        if (!liveIndicatorText.getText().toString().equals(getString(R.string.tab_live))) {
                            sendEventEmail("BACK_WITHOUT_GO_LIVE");
                        } else if (rtmpCamera.isRecording()) {
                            stopLocalRecording(true, true, null);
                        } else {
                            setResult(RESULT_OK);
                            finish();
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        // Channel 2 uses the Facebook end text. The same listener handles both dialogs.
        if (PrefsManager.open(this, AppConstants.PREFS_NAME).getInt("pref_key_channel_number") == 2) {
            AppUtils.showCustomAlertDialog(this, getString(R.string.end_live_stream),
                    getString(R.string.end_live_stream_fb_msg),
                    getString(R.string.yes), getString(R.string.no), listener, true);
        } else {
            AppUtils.showCustomAlertDialog(this, getString(R.string.go_back_title),
                    getString(R.string.go_back_desc),
                    getString(R.string.yes), getString(R.string.no), listener, true);
        }
    }

    // Draws the overlay layout and, after the given delay, the ticker layout (or the sponsor view during an inning break).
    public final void captureAfterDelay(final int resumeTime) {
        // The delayed overlay path needs a filled scorecard and a laid-out overlay. Otherwise the
        // ticker is drawn at once.
        if (!AppUtils.isBlank(overlayScoreText.getText().toString()) && layOverlay.getHeight() >= 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLogger.log("resumeTime " + resumeTime);
                    Bitmap overlayBitmap = Bitmap.createBitmap(layOverlay.getWidth(), layOverlay.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas overlayCanvas = new Canvas(overlayBitmap);
                    layOverlay.draw(overlayCanvas);

                    applyBitmapFilter(overlayBitmap, layOverlay);


                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The ticker is shown except during an inning break with a positive
                            // tournamentId, and pending sponsor rotation is cancelled first so it
                            // cannot replace the ticker.
                            if (!currentEventType.equalsIgnoreCase("INNING-BREAK") || tournamentId <= 0) {
                                if (overlayHandler != null) {
                                    overlayHandler.removeCallbacks(sponsorRotator);
                                }

                                Bitmap tickerBitmap = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas tickerCanvas = new Canvas(tickerBitmap);
                                tickerLayout.draw(tickerCanvas);
                                applyOverlayFilter(tickerBitmap);
                            } else {
                                // With no sponsors loaded, they are fetched and shown once
                                // loaded; otherwise the first sponsor is shown.
                                if (sponsors.size() == 0) {
                                    fetchSponsors(true);
                                } else
                                    showFirstSponsor(tournamentId, true, 0);
                            }
                        }
                    }, resumeTime);
                }
            }, 500);
            return;
        }

        // Fallback used when the scorecard is empty or the overlay has no height.
        Bitmap tickerBitmap = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tickerCanvas = new Canvas(tickerBitmap);
        tickerLayout.draw(tickerCanvas);
        applyOverlayFilter(tickerBitmap);
    }

    /**
     * Routes messages delivered on intent_filter_mqtt_data by topic prefix. Prefixes are built
     * with matchId, for example "tickerscore-42" for match 42. Messages arrive on the main thread,
     * as LocalBroadcastManager delivers them there.
     */
    public class TopicMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The topic must be present, because it is used without a null check.
            String topic = intent.getStringExtra("extra_topic");
            final String message = intent.getStringExtra("extra_mqtt_msg");

            AppLogger.log("Topic " + topic + " msg " + message);

            if (topic.startsWith("lastsync_android-" + matchId)) {
                AppLogger.log("topicLastSyncAndroid msg " + message);

                countSyncStartedStreaming++;

                // Two last-sync messages with no ticker message between them unsubscribe from
                // scores and set isLive.
                if (countSyncStartedStreaming >= 2) {
                    NorviRexStreaming.getInstance().unsubscribeScores();
                    isLive = true;
                }
            } else if (topic.startsWith("tickerscore-" + matchId)) {
                // A ticker message resets the last-sync count to 0 before the event is handled.
                countSyncStartedStreaming = 0;
                // A ticker update also resets the count of last-sync messages.
                setTickerData(message);
            } else if (topic.startsWith("fullscore-" + matchId)) {
                // Full-score messages carry the scorecard under "data". A parse error is only
                // logged.
                try {
                    JSONObject objScore = new JSONObject(message);
                    JSONObject joScoreData = objScore.getJSONObject("data");
                    setScorecardData(joScoreData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Ball commands are handled three seconds after they arrive.
                if (topic.startsWith(NorviRexStreaming.getInstance().matchVideoTopicPrefix)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleBallCommand(message);
                        }
                    }, 3000);
                }
            }
        }
    }
}
