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
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;

import butterknife.BindView;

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

import connection.ConnectionCallback;
import database.BallStatisticsDbHelper;
import app.network.api.ApiClient;
import app.network.api.ApiResponseCallback;
import overlay.OverlayManager;
import stream.StreamController;
import app.ui.AppUtils;

import java.io.File;
import java.util.ArrayList;

import app.logging.AppLogger;

import retrofit2.Retrofit;

/**
 * Live-stream screen that keeps the score ticker, scorecard overlays and sponsor banners in step
 * with the match. It reports stream problems as email events and hooks connection, surface and
 * touch callbacks and uncaught exceptions.
 */
public class StreamingActivity extends BaseActivity implements ConnectionCallback, SurfaceHolder.Callback, View.OnTouchListener,
        Thread.UncaughtExceptionHandler {
    /**
     * Static, so the value is shared by every instance and outlives the activity.
     */
    public static String rtmpUrl = "";
    public TextView requiredRunRateText;
    public AmazonS3 s3Client;
    public TextView inningNameText;
    public TransferUtility transferUtility;
    public TextView scoreText;
    public TextView bowlingOversLabel;
    public boolean isRecording;
    public ImageView liveIndicatorIcon;
    public boolean isLive;
    public ImageView bannerImage;
    public TextView liveIndicatorText;
    public ApiClient apiClient;
    public RecyclerView battingList;
    public Retrofit retrofit;
    public int groundId;
    public RecyclerView bowlersList;
    public Handler uiHandler;
    public RecyclerView fallOfWicketsList;
    public File recordingDir;
    public LinearLayout inningBreakTickerLayout;
    public Button btnStart;
    public TextView oversLabelText;
    public Button btnStop;
    public TextView inningBreakTeamScoreText;
    public Button btnMute;
    public TextView inningBreakOverText;
    public Button btnPause;
    public TextView bowlingOverLabelText;
    public Button btnSwitchCamera;
    public TextView matchDateTimeText;
    public Button btnRecord;
    public TextView tvPlayerName;
    public TextView tvMessage;
    public String broadcastId;
    public LinearLayout tickerLayout;
    public int matchId;
    public LinearLayout battingLayout;
    public LinearLayout bowlingLayout;
    public int transactionId;
    public HorizontalScrollView horizontalScrollView;
    public String accessToken;
    public LinearLayout sponsorLayout;
    public String accessKey;
    public LottieAnimationView handAnimationView;
    public String streamUrl;
    public TopicMessageReceiver topicMessageReceiver;
    public int matchType;
    public String resolution;
    public int toss;
    public StreamController streamController;
    @BindView(R.id.btnScore)
    Button btnScore;
    public TextView tvTitle;
    public OpenGlView glView;
    public TextView tvScore;
    public TextView infoLabel;
    public ZoomControls zoomControls;
    public TextView batsman1Text;
    public TextView batsman2Text;
    public String lastInningScore;
    public TextView batsman1ScoreText;
    public String lastOver;
    public TextView batsman2ScoreText;
    public BallStatisticsVideo ballVideo;
    @BindView(R.id.imgPlayerBowler)
    ImageView imgPlayerBowler;
    @BindView(R.id.imgPlayerProfile)
    ImageView imgPlayerProfile;
    @BindView(R.id.ivBoundary)
    ImageView ivBoundary;
    @BindView(R.id.ivMatchPreviewTeamALogo)
    CircleImageView ivMatchPreviewTeamALogo;
    @BindView(R.id.ivMatchPreviewTeamBLogo)
    CircleImageView ivMatchPreviewTeamBLogo;
    public TextView inningText;
    public TextView thisOverText;
    public TextView extrasText;
    public BattingAdapter battingAdapter;
    @BindView(R.id.layBatsmanCareer)
    LinearLayout layBatsmanCareer;
    @BindView(R.id.layBoundary)
    LinearLayout layBoundary;
    @BindView(R.id.layBowlercareer)
    LinearLayout layBowlercareer;
    @BindView(R.id.layMatchPreview)
    LinearLayout layMatchPreview;
    @BindView(R.id.layMatchSummary)
    LinearLayout layMatchSummary;
    @BindView(R.id.layMatchSummaryTeamA)
    LinearLayout layMatchSummaryTeamA;
    @BindView(R.id.layMatchSummaryTeamB)
    LinearLayout layMatchSummaryTeamB;
    @BindView(R.id.layOverlay)
    RelativeLayout layOverlay;
    @BindView(R.id.layOverlayOptions)
    LinearLayout layOverlayOptions;
    @BindView(R.id.layPartnership)
    LinearLayout layPartnership;
    @BindView(R.id.layPlayingXI)
    LinearLayout layPlayingXI;
    public TextView bowlerName;
    public BowlingAdapter bowlingAdapter;
    public TextView bowlerFigures;
    public FallOfWicketAdapter fallOfWicketsAdapter;
    public BroadcastReceiver connectionReceiver;
    public TextView currentRunRateText;
    public Dialog alertDialog;
    public LinearLayout layMatch;
    public LinearLayout layLoading;
    public LinearLayout layScoreboard;
    public OverlayAdapter overlayOptionsAdapter;
    @BindView(R.id.recyclerPartnership)
    RecyclerView recyclerPartnership;
    @BindView(R.id.recyclerViewOverlayOptions)
    RecyclerView recyclerViewOverlayOptions;
    @BindView(R.id.recyclerViewPlayingXITeamA)
    RecyclerView recyclerViewPlayingXITeamA;
    @BindView(R.id.recyclerViewPlayingXITeamB)
    RecyclerView recyclerViewPlayingXITeamB;
    @BindView(R.id.rvMatchSummaryTeamABatting)
    RecyclerView rvMatchSummaryTeamABatting;
    @BindView(R.id.rvMatchSummaryTeamABowling)
    RecyclerView rvMatchSummaryTeamABowling;
    @BindView(R.id.rvMatchSummaryTeamBBatting)
    RecyclerView rvMatchSummaryTeamBBatting;
    @BindView(R.id.rvMatchSummaryTeamBBowling)
    RecyclerView rvMatchSummaryTeamBBowling;
    public TextView bowlingTeamNameText;
    public TextView bowlingInningText;
    public FacebookPage facebookPage;
    @BindView(R.id.tvBatsmanCareerPlayerAverage)
    TextView tvBatsmanCareerPlayerAverage;
    @BindView(R.id.tvBatsmanCareerPlayerFifties)
    TextView tvBatsmanCareerPlayerFifties;
    @BindView(R.id.tvBatsmanCareerPlayerHighestRuns)
    TextView tvBatsmanCareerPlayerHighestRuns;
    @BindView(R.id.tvBatsmanCareerPlayerHundreds)
    TextView tvBatsmanCareerPlayerHundreds;
    @BindView(R.id.tvBatsmanCareerPlayerInnings)
    TextView tvBatsmanCareerPlayerInnings;
    @BindView(R.id.tvBatsmanCareerPlayerMatches)
    TextView tvBatsmanCareerPlayerMatches;
    @BindView(R.id.tvBatsmanCareerPlayerName)
    TextView tvBatsmanCareerPlayerName;
    @BindView(R.id.tvBatsmanCareerPlayerRole)
    TextView tvBatsmanCareerPlayerRole;
    @BindView(R.id.tvBatsmanCareerPlayerRuns)
    TextView tvBatsmanCareerPlayerRuns;
    @BindView(R.id.tvBatsmanCareerPlayerStrikeRate)
    TextView tvBatsmanCareerPlayerStrikeRate;
    @BindView(R.id.tvBowlerCareerPlayer3Wickets)
    TextView tvBowlerCareerPlayer3Wickets;
    @BindView(R.id.tvBowlerCareerPlayerAverage)
    TextView tvBowlerCareerPlayerAverage;
    @BindView(R.id.tvBowlerCareerPlayerBestBowling)
    TextView tvBowlerCareerPlayerBestBowling;
    @BindView(R.id.tvBowlerCareerPlayerEconomy)
    TextView tvBowlerCareerPlayerEconomy;
    @BindView(R.id.tvBowlerCareerPlayerInnings)
    TextView tvBowlerCareerPlayerInnings;
    @BindView(R.id.tvBowlerCareerPlayerMatches)
    TextView tvBowlerCareerPlayerMatches;
    @BindView(R.id.tvBowlerCareerPlayerName)
    TextView tvBowlerCareerPlayerName;
    @BindView(R.id.tvBowlerCareerPlayerRole)
    TextView tvBowlerCareerPlayerRole;
    @BindView(R.id.tvBowlerCareerPlayerWickets)
    TextView tvBowlerCareerPlayerWickets;
    @BindView(R.id.tvExtrasPartnership)
    TextView tvExtrasPartnership;
    @BindView(R.id.tvImpact)
    TextView tvImpact;
    @BindView(R.id.tvInningPartnership)
    TextView tvInningPartnership;
    @BindView(R.id.tvMatchPreviewGroundAndCity)
    TextView tvMatchPreviewGroundAndCity;
    @BindView(R.id.tvMatchPreviewOvers)
    TextView tvMatchPreviewOvers;
    @BindView(R.id.tvMatchPreviewTeamAName)
    TextView tvMatchPreviewTeamAName;
    @BindView(R.id.tvMatchPreviewTeamBName)
    TextView tvMatchPreviewTeamBName;
    @BindView(R.id.tvMatchPreviewTournamentName)
    TextView tvMatchPreviewTournamentName;
    @BindView(R.id.tvMatchSummaryTeamAName)
    TextView tvMatchSummaryTeamAName;
    @BindView(R.id.tvMatchSummaryTeamAOver)
    TextView tvMatchSummaryTeamAOver;
    @BindView(R.id.tvMatchSummaryTeamAScore)
    TextView tvMatchSummaryTeamAScore;
    @BindView(R.id.tvMatchSummaryTeamBName)
    TextView tvMatchSummaryTeamBName;
    @BindView(R.id.tvMatchSummaryTeamBOver)
    TextView tvMatchSummaryTeamBOver;
    @BindView(R.id.tvMatchSummaryTeamBScore)
    TextView tvMatchSummaryTeamBScore;
    @BindView(R.id.tvMatchSummaryTournamentName)
    TextView tvMatchSummaryTournamentName;
    @BindView(R.id.tvMatchSummaryWonBy)
    TextView tvMatchSummaryWonBy;
    @BindView(R.id.tvOversPartnership)
    TextView tvOversPartnership;
    @BindView(R.id.tvOversPartnershipLabel)
    TextView tvOversPartnershipLabel;
    @BindView(R.id.tvPlayingXITeamAName)
    TextView tvPlayingXITeamAName;
    @BindView(R.id.tvPlayingXITeamBName)
    TextView tvPlayingXITeamBName;
    @BindView(R.id.tvPlayingXITournamentName)
    TextView tvPlayingXITournamentName;
    @BindView(R.id.tvPoorConnection)
    TextView tvPoorConnection;
    @BindView(R.id.tvPower)
    TextView tvPower;
    @BindView(R.id.tvScorePartnership)
    TextView tvScorePartnership;
    @BindView(R.id.tvTeamNamePartnership)
    TextView tvTeamNamePartnership;
    @BindView(R.id.tvTwist)
    TextView tvTwist;
    @BindView(R.id.tvVelocity)
    TextView tvVelocity;
    public TextView overlayScoreText;
    public TextView teamAHeaderText;
    public Dialog progressDialog;
    @BindView(R.id.viewPlayerOfTheMatch)
    View viewPlayerOfTheMatch;
    public TextView teamBHeaderText;
    public String streamId;
    public TextView bowlingScoreText;
    public String streamName;
    public TextView bowlingOversText;
    public TextView bowlingExtrasText;
    public BallStatisticsDbHelper ballSyncManager;
    /**
     * Each no-argument Handler binds to the Looper of the thread that builds the activity, so its
     * runnables run on that thread. Separate handlers let one kind of task be cancelled with
     * removeCallbacks without touching the others.
     */
    public Handler mainHandler = new Handler();
    public Handler rotateHandler = new Handler();
    public Handler reconnectHandler = new Handler();
    public Handler overlayHandler = new Handler();
    public Handler goLiveHandler = new Handler();
    public Handler sponsorHandler = new Handler();
    public Handler scoreCheckHandler = new Handler();
    public String currentEventType = "";
    public String lastEventType = "";
    public String lastBallStatus = "";
    public int currentRuns = 0;
    public int ballSequence = 0;
    public int currentSponsorIndex = 0;
    public ArrayList<SponsorModel> sponsors = new ArrayList<>();
    public int refreshCounter = 0;
    public int isOfficial = 1;
    public boolean matchEnded = false;
    /**
     * Resolved once when the activity object is built, not when the file is read.
     */
    public String testVideoPath = Environment.getExternalStorageDirectory().getPath() + "/test.mp4";
    public int inningNumber = 1;
    /**
     * Advances the sponsor index by one per run. Scheduling further runs is left to whoever posts
     * it.
     */
    public Runnable sponsorRotator = new Runnable() {
        @Override
        public void run() {
            // Wraps to 0 after the last sponsor; with 3 sponsors the index runs 1, 2, 0, 1...
            if (++currentSponsorIndex >= sponsors.size()) {
                currentSponsorIndex = 0; // loop again
            }
            // Sponsors are drawn only during an inning break. At that point sponsors must be
            // non-empty, since with an empty list the index becomes 0 and get(0) throws.
            if (currentEventType.equalsIgnoreCase("INNING-BREAK")) {
                showSponsors(sponsors, sponsors.get(currentSponsorIndex));
            }
        }
    };
    public OverlayManager eventTracker = new OverlayManager();
    public int zoomLevel = 0;
    public boolean ballInProgress = false;
    public boolean isScoreStale = false;
    public boolean isMiniScoreShown = false;
    public Gson gson = new GsonBuilder().create();
    public int selectedOverlayIndex = -1;
    public ArrayList<OverlayItem> overlayItems = new ArrayList<>();
    public int goLiveAttempt = 0;

    // Every ten minutes, reports the ticker as stuck when no ball or event is pending and the overs have not changed.
    public Runnable scoreChecker = new Runnable() {
        public void run() {
            if (isFinishing()) return;
            // lastInningScore starts as null and equalsIgnoreCase(null) is false. The first run
            // therefore takes the else branch and only records the baseline overs text.
            if (AppUtils.isBlank(lastBallStatus) && AppUtils.isBlank(currentEventType)
                    && infoLabel.getText().toString().equalsIgnoreCase(lastInningScore)) {
                AppLogger.log("Score not updated");
                // Mails once per stale stretch; the flag is cleared as soon as a ball, an event or
                // a change in overs is seen.
                if (!isScoreStale) {
                    isScoreStale = true;
                    sendEventEmail("TICKER_NOT_UPDATING");
                }
            } else {
                isScoreStale = false;
                lastInningScore = infoLabel.getText().toString();
                AppLogger.log("Score updated");
            }
            // 600000 ms is 10 minutes. The check keeps rescheduling itself until the activity is
            // finishing.
            scoreCheckHandler.postDelayed(scoreChecker, 600000);
        }
    };
    public Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            hideOverlay();
        }
    };
    public Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            reconnect();
        }
    };

    // Reports each failed attempt to go live; the check is repeated a minute later for the first two attempts.
    public Runnable goLiveChecker = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                goLiveAttempt++;
                // Clearing pending posts before any repost keeps at most one check queued on
                // goLiveHandler.
                goLiveHandler.removeCallbacks(goLiveChecker);
                int attempt = goLiveAttempt;
                // Only the first two attempts repost. The third only reports, and attempts past
                // three do nothing. Once the indicator shows the live text, nothing is reposted
                // and the chain stops.
                if (attempt != 1) {
                    if (attempt != 2) {
                        if (attempt == 3 && !liveIndicatorText.getText().toString()
                                .equals(getString(R.string.tab_live))) {
                            // The event names contain U+2019, not an ASCII apostrophe. Retyping
                            // them changes the string that is sent.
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
                updateStatus();
            }
        }
    };
    public String lastBatsmanId = "";
    public String lastBowlerId = "";
    public String teamAKey = "teamA";
    public String teamBKey = "teamB";
    /**
     * Milliseconds at construction, so each new activity instance gets its own value.
     */
    public String sessionId = String.valueOf(System.currentTimeMillis());
    public int videoWidth = 1280;
    public int videoHeight = 720;
    /**
     * 1228800 is 1200 × 1024 bits per second, used with the 1280 × 720 default frame size.
     */
    public int videoBitrate = 1228800;
    public int retryCount = 0;
    public String currentPlayerRole = "";

    /**
     * Reports a stream event with the current score, overs, network type and resolution. For
     * "BACK_WITHOUT_GO_LIVE" the screen also closes once the request completes, so a progress
     * dialog is shown while it is in flight.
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
        // Score and overs are read from the views at call time, so this must run after they are
        // bound and on the UI thread.
        params.addProperty("score", tvScore.getText().toString());
        params.addProperty("overs", infoLabel.getText().toString());
        params.addProperty("connection_type", AppUtils.getNetworkType(StreamingActivity.this));
        params.addProperty("resolution", resolution);

        AppLogger.log("send email request " + params);
        // The callback reads sendEmailEventFor again, so the parameter must stay effectively
        // final.
        ApiClient.request("email_send", NorviRexStreaming.apiService.sendReportInMail(accessKey, accessToken, params), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse err, BaseResponse res) {
                // Any dialog still held in progressDialog is dismissed here, not only the one
                // opened for "BACK_WITHOUT_GO_LIVE".
                if (progressDialog != null) {
                    AppUtils.dismissDialogSafely(progressDialog);
                }
                // For this event the screen closes whether or not the request failed, and the
                // return skips the response logging. An active stream is ended through
                // finishRecording; otherwise RESULT_OK is set first.
                if (sendEmailEventFor.equalsIgnoreCase("BACK_WITHOUT_GO_LIVE")) {
                    if (streamController.isStreaming()) {
                        finishRecording(true, true, null);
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
}
