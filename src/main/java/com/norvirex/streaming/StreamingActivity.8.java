package com.norvirex.streaming;

import app.attrs.AppConstants;
import app.attrs.BattingAdapter;
import app.attrs.BowlingAdapter;
import app.attrs.FallOfWicketAdapter;

import app.database.BallStatisticsDbHelper;

import app.logging.AppLogger;

import app.network.api.YoutubeLiveApi;

import app.ui.AppUtils;
import app.ui.PrefsManager;

import ec.b0_2;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.norvirex.streaming.android.view.SquaredImageView;
import com.norvirex.streaming.android.view.TextView;
import com.norvirex.streaming.model.FacebookPage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pedro.encoder.input.video.CameraOpenException;
import com.pedro.rtplibrary.view.OpenGlView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Landscape streaming screen. It drives the camera preview and stream controls, records per-ball
 * clips, shows score overlays fed by local broadcasts, and raises low-battery alerts. The
 * SurfaceHolder and touch callbacks it implements are attached to glView in onCreate.
 */
@SuppressWarnings("FieldCanBeLocal")
public class StreamingActivity extends e.b_2 implements oa.d_2, SurfaceHolder.Callback, View.OnTouchListener, Thread.UncaughtExceptionHandler {

  /**
   * Static, so the value outlives this activity instance. It is replaced in onCreate by the
   * "rtmpUrl" extra, which is null when that extra is absent.
   */
  public static String rtmpUrl = "";
  //region UI & Layout Views
  public OpenGlView glView;
  public Button btnStart;
  public Button btnStop;
  public Button btnPause;
  public Button btnEndStream;
  public Button ballToggleButton;
  public Button btnMute;

  public TextView tvTitle;
  public TextView tvScore;
  public TextView infoLabel;
  public TextView currentRunRateText;
  public TextView requiredRunRateText;
  public TextView inningNameText;
  public TextView thisOverText;

  public RecyclerView batsmenList;
  public RecyclerView bowlersList;
  public RecyclerView fallOfWicketsList;

  public TextView batsman1Text;
  public TextView batsman2Text;
  public TextView batsman1ScoreText;
  public TextView batsman2ScoreText;
  public TextView bowlerName;
  public TextView bowlerFigures;

  public LinearLayout tickerLayout;

  public LinearLayout battingLayout;
  public LinearLayout layOverlayRoot;
  public ZoomControls zoomControls;
  public TextView overlayScoreText;
  public TextView bowlingTeamNameText;
  public TextView extrasText;
  public TextView oversText;
  public TextView oversLabelText;
  public TextView scoreText;
  public TextView bowlingExtrasText;
  public TextView bowlingOversText;
  public TextView bowlingOversLabel;
  public TextView bowlingScoreText;
  public TextView inningText;
  public TextView bowlingInningText;
  public TextView bowlingOverLabelText;
  public ImageView bannerImage;

  public TextView teamAHeaderText;
  public TextView teamBHeaderText;
  public TextView matchDateTimeText;

  public LinearLayout layMatchDetails;
  public LinearLayout layMatch;
  public TextView inningBreakOverText;
  public TextView inningBreakStatementText;
  public TextView inningBreakTeamScoreText;
  public LinearLayout inningBreakTickerLayout;
  public LinearLayout controlsLayout;
  public ImageView liveIndicatorIcon;
  public TextView liveIndicatorText;
  public LinearLayout layLoading;
  public BroadcastReceiver batteryReceiver;
  public LottieAnimationView handAnimationView;

  @BindView(R.id.layOverlay)
  RelativeLayout layOverlay;

  @BindView(R.id.recyclerViewOverlayOptions)
  RecyclerView recyclerViewOverlayOptions;

  @BindView(R.id.layOverlayOptions)
  LinearLayout layOverlayOptions;

  @BindView(R.id.btnScore)
  Button btnScore;

  public HorizontalScrollView inningScroll;

  public TopicMessageReceiver connectionReceiver;

  //endregion

  //region State Variables
  public YoutubeLiveApi apiService;
  public Retrofit retrofit;
  public Handler captureHandler;

  public File recordingDir;
  public int currentInning;

  public String accessToken;
  public String accessKey;

  public String resolution;
  public String streamId;

  public ta.a_2 gpuImageView;

  public int currentSponsorIndex = 0;
  public String currentEventType = "";
  public String lastEventType = "";
  public String lastBallStatus = "";
  public int sponsorIndex;
  public String broadcastId;
  public int transactionId;
  public int groundId = 0;
  public int pendingExtras = 0;
  public int ballSequence = 0;
  /**
   * The default of 1 never survives onCreate: it is overwritten from "extra_enable_video_analyst",
   * which falls back to 0.
   */
  public int currentInningNumber = 1;

  public FacebookPage facebookPage;
  public Gson gson = new GsonBuilder().create();
  public Dialog progressDialog;
  public BallStatisticsDbHelper ballSyncManager;
  /**
   * Overwritten in onCreate by getInt without a default, so a missing extra turns this into 0, not
   * 1.
   */
  public int isOfficial = 1;
  public int matchId;
  public String streamName;
  public String ballVideoId;

  public int bitrateKbps = 0;

  public boolean matchEnded = false;

  public boolean batteryLowAlerted;
  //endregion

  //region Adapters
  public BattingAdapter battingAdapter;
  public BowlingAdapter bowlingAdapter;
  public FallOfWicketAdapter fallOfWicketsAdapter;

  //endregion

  //region Android Lifecycle

  public Handler mainHandler = new Handler();
  public Handler overlayHandler = new Handler();
  public Handler reconnectHandler = new Handler();
  public Handler retryHandler = new Handler();
  public Handler retryHandler2 = new Handler();
  public Handler bufferHandler = new Handler();

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Keep-screen-on stops the display from sleeping while a stream or recording runs unattended.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.activity_streaming);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    // Must come after setContentView. It only fills the @BindView fields; every other view below
    // is looked up by hand with findViewById.
    ButterKnife.bind(this);

    x().l();

    batteryReceiver = new BatteryLevelReceiver();
    // ACTION_BATTERY_CHANGED is a sticky broadcast, so onReceive fires with the current level
    // right after registration, not only on the next change.
    try {
      registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Clips go in an app-specific pictures folder. mkdir creates only the last segment, and its
    // result is just logged, so a failure does not stop startup.
    String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "NorviRexVideo" + File.separator;
    recordingDir = new File(path);
    if (!recordingDir.exists()) {
      AppLogger.log("Make Norvirex dir " + recordingDir.mkdir());
    }

    rtmpUrl = getIntent().getStringExtra("rtmpUrl");
    AppLogger.log("rtmpUrl "+ rtmpUrl);

    // getExtras() is dereferenced directly, so the launching intent must carry extras. Missing int
    // extras read as 0 and missing strings as null.
    matchId = getIntent().getExtras().getInt("matchId");
    accessToken = getIntent().getExtras().getString("accessToken");
    accessKey = getIntent().getExtras().getString("udid");
    streamName = getIntent().getExtras().getString("extra_stream_name");
    isOfficial = getIntent().getExtras().getInt("extra_is_official");
    currentInningNumber = getIntent().getExtras().getInt("extra_enable_video_analyst", 0);
    transactionId = getIntent().getExtras().getInt("extra_transaction_id");
    AppLogger.log("transactionId "+transactionId);
    currentInning = getIntent().getExtras().getInt("current_inning");
    sponsorIndex = getIntent().getExtras().getInt("extra_streaming_purchased_plan_inning");
    resolution = getIntent().getExtras().getString("extra_stream_resolution");
    streamId = getIntent().getExtras().getString("extra_stream_id");
    broadcastId = getIntent().getExtras().getString("extra_video_id");
    if (getIntent().hasExtra("extra_facebook_page")) {
      facebookPage = getIntent().getParcelableExtra("extra_facebook_page");
    }
    // Called after every extra has been read, so the resolution and ids are already set when it
    // runs.
    applyVideoFormat();
    AppLogger.log("ID Youtube is " + broadcastId);
    AppLogger.log("format " + resolution);
    glView = findViewById(R.id.surfaceView);
    btnStart = (Button) findViewById(R.id.end);
    btnStop = (Button) findViewById(R.id.publish);
    btnPause = (Button) findViewById(R.id.swCam);
    btnEndStream = (Button) findViewById(R.id.record);
    ballToggleButton = findViewById(R.id.mute);
    btnMute = (Button) findViewById(R.id.btnReset);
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
    layOverlayRoot = findViewById(R.id.layBowlingScorecard);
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

    // Needs glView from the lookups above. The holder callback and touch listener route surface
    // and touch events back to this activity.
    gpuImageView = new ta.a_2(glView, this);
    gpuImageView.V(false);
    glView.getHolder().addCallback(this);
    glView.setOnTouchListener(this);

    // The animated drawable has to be set as the background before getBackground() can return it,
    // and it does not animate until start() is called.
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
        getStreamController(StreamingActivity.this).G();
      }
    });
    zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        getStreamController(StreamingActivity.this).F();
      }
    });

    ballSyncManager = new BallStatisticsDbHelper(this);
    fetchS3Credentials();

    NorviRexStreaming.getInstance().connect(matchId);
    btnStop.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

        // A blank stream key stops everything here and only shows a toast.
        if (!AppUtils.isBlank(StreamingActivity.getStreamKey())) {
          if (!getStreamController(StreamingActivity.this).s()) {
            // && binds tighter than ||, so when q() is true the u() and z(width, height, bitrate)
            // preparation is skipped entirely.
            if (getStreamController(StreamingActivity.this).q() || getStreamController(StreamingActivity.this).u() && getStreamController(StreamingActivity.this).z(getVideoWidth(StreamingActivity.this),
                getVideoHeight(StreamingActivity.this), getVideoBitrate(StreamingActivity.this))) {

              AppLogger.log("he-wi " + getVideoWidth(StreamingActivity.this)+","+getVideoHeight(StreamingActivity.this)+","+getVideoBitrate(StreamingActivity.this));
              getStopButton(StreamingActivity.this).setText("pause");
              getStreamController(StreamingActivity.this).M(StreamingActivity.getStreamKey());
              getStopButton(StreamingActivity.this).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause_icon, 0, 0, 0);

              layLoading.setVisibility(View.VISIBLE);

              StreamingActivity.setPausedFlag(StreamingActivity.this, false);

              // A new progress dialog is shown only when one already exists and is hidden. A null
              // dialog stays null.
              if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog = AppUtils.showCustomProgressDialog(StreamingActivity.this, true);
                liveIndicatorText.setText(R.string.waiting);
                liveIndicatorText.setTextColor(ContextCompat.getColor(StreamingActivity.this, R.color.white));
                liveIndicatorIcon.setBackgroundResource(R.drawable.animated_waiting);
                AnimationDrawable frameAnimation = (AnimationDrawable) liveIndicatorIcon.getBackground();
                frameAnimation.start();
              }

              // Runs on the main thread 5000 ms after the tap, whether or not the stream has
              // connected by then.
              new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                  runKeyUpdate(StreamingActivity.this);
                }
              }, 5000);

              // Channel 1 is YouTube, channel 2 is Facebook, and any other value takes the
              // custom-RTMP path. The preference is re-read on every tap, not cached.
              if (PrefsManager.open(StreamingActivity.this, AppConstants.PREFS_NAME).getInt("pref_key_channel_number") == 1) {
                onYoutubeStreamStarted(StreamingActivity.this);
                runSetupStep(StreamingActivity.this);
              } else if (PrefsManager.open(StreamingActivity.this, AppConstants.PREFS_NAME).getInt("pref_key_channel_number") == 2) {
                runOverlayUpdate(StreamingActivity.this);
                getStopButton(StreamingActivity.this).setVisibility(View.GONE);
              } else {
                refreshOverlayData(StreamingActivity.this);
                runSetupStep(StreamingActivity.this);
              }
            } else {
              Toast.makeText(StreamingActivity.this, "Error preparing stream, This device cant do it", Toast.LENGTH_SHORT).show();
            }
          } else {

            // Pause branch: marks the stream live, switches the label to "resume", and hides the
            // loading indicator.
            StreamingActivity.setLiveFlag(StreamingActivity.this, true);
            getStopButton(StreamingActivity.this).setText("resume");
            getStreamController(StreamingActivity.this).R();
            getSponsorButton(StreamingActivity.this).setText("record");
            getStopButton(StreamingActivity.this).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_resume, 0, 0, 0);

            layLoading.setVisibility(View.GONE);

            StreamingActivity.applyLiveTransition(StreamingActivity.this, false, false, null);
          }
        } else {
          Toast.makeText(StreamingActivity.this, getString(R.string.error_rtmp_url_blank), Toast.LENGTH_SHORT).show();
        }
      }
    });

    btnPause.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        try {
          getStreamController(StreamingActivity.this).T();
        } catch (CameraOpenException e) {
          Toast.makeText(StreamingActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
      }
    });

    btnStart.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            switch (which){
              case DialogInterface.BUTTON_POSITIVE:
                //Yes button clicked
                dialog.dismiss();
                // Set on every confirmed end, before the channel-specific handling.
                StreamingActivity.setLiveFlag(StreamingActivity.this, true);

                if (PrefsManager.open(StreamingActivity.this, AppConstants.PREFS_NAME).getInt("pref_key_channel_number") == 1) {
                  Intent intent = new Intent();
                  intent.putExtra("extra_video_id", getBroadcastId(StreamingActivity.this));
                  intent.putExtra("extra_is_match_end", true);
                  matchEnded = true;
                  // When r() is true, the transition receives the result intent. Otherwise the
                  // result is set here and the activity finishes at once.
                  if (getStreamController(StreamingActivity.this).r()) {
                    StreamingActivity.applyLiveTransition(StreamingActivity.this, true, true, intent);
                  } else {
                    // getParent() is non-null only when this activity is embedded in another. In
                    // that case the result has to be set on the parent.
                    if (getParent() == null) {
                      setResult(Activity.RESULT_OK, intent);
                    } else {
                      getParent().setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                  }
                } else if (PrefsManager.open(StreamingActivity.this, AppConstants.PREFS_NAME).getInt("pref_key_channel_number") == 2) {
                  StreamingActivity.endFacebookStream(StreamingActivity.this);
                } else {
                  StreamingActivity.endCustomStream(StreamingActivity.this);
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

    ballToggleButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Mute state lives only in the button label. Both branches compare against string
        // resources, so the label and these checks must change together.
        if (getNextButton(StreamingActivity.this).getText().toString().equalsIgnoreCase(getString(R.string.mute))) {
          getStreamController(StreamingActivity.this).h();
          getNextButton(StreamingActivity.this).setText(getString(R.string.un_mute));
          getNextButton(StreamingActivity.this).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mute_icon, 0, 0, 0);
        } else if (getNextButton(StreamingActivity.this).getText().toString().equalsIgnoreCase(getString(R.string.un_mute))) {
          StreamingActivity.applyVisibilityFlag(StreamingActivity.this, false);
        }
      }
    });

    btnEndStream.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // q() decides between starting and stopping a clip, and the label flips between "record"
        // and "stop" to match.
        if (!getStreamController(StreamingActivity.this).q()) {
          try {
            // Unique per call. With millis 123456 and position 7 the name is
            // "VID-123456-M_ID-7.mp4".
            String ballVideoName = "VID-"+ System.currentTimeMillis()+"-"+"M_ID-"+(getSponsorPosition(StreamingActivity.this))+".mp4";

            // When s() is false, u() and z() must both succeed before I() opens the file. When s()
            // is true they are skipped.
            if(!getStreamController(StreamingActivity.this).s()){
              if(getStreamController(StreamingActivity.this).u() && getStreamController(StreamingActivity.this).z(getVideoWidth(StreamingActivity.this),
                  getVideoHeight(StreamingActivity.this), getVideoBitrate(StreamingActivity.this))) {
                getStreamController(StreamingActivity.this).I(recordingDir.getAbsolutePath() + "/" + ballVideoName);
                getSponsorButton(StreamingActivity.this).setText(R.string.stop);
                StreamingActivity.onBallRecordingStarted(StreamingActivity.this);
                Toast.makeText(StreamingActivity.this, "Started recording ball", Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(StreamingActivity.this, "Error preparing stream, This device cant do it", Toast.LENGTH_SHORT).show();
              }
            }else{
              getStreamController(StreamingActivity.this).I(recordingDir.getAbsolutePath() + "/" + ballVideoName);
              getSponsorButton(StreamingActivity.this).setText(R.string.stop);
              Toast.makeText(StreamingActivity.this, "Started recording ball", Toast.LENGTH_SHORT).show();
            }
          } catch (IOException e) {
            // On a failed start the label is put back to "record", so the button is not left
            // showing "stop".
            getStreamController(StreamingActivity.this).P();
            getSponsorButton(StreamingActivity.this).setText(R.string.record);
            Toast.makeText(StreamingActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
          }
        } else {
          getStreamController(StreamingActivity.this).P();
          getSponsorButton(StreamingActivity.this).setText(R.string.record);
          // The path is read before o() runs, and it is the path the clip is later kept or deleted
          // under.
          String path = getStreamController(StreamingActivity.this).n();
          getStreamController(StreamingActivity.this).o();
          AppLogger.log("video path 1 "+path);
          ballVideoId = path;

          // Only boundary or wicket balls keep their clip; other clips are deleted
          if(getBallVideo(StreamingActivity.this) !=null && (getBallVideo(StreamingActivity.this).getIsBoundary() == 1 || getBallVideo(StreamingActivity.this).getIsWicket() == 1)){
            AppLogger.log("is Boundaray "+ getBallVideo(StreamingActivity.this).getIsBoundary());

            // A kept clip is uploaded first and then stored locally together with its path and the
            // current ballSequence.
            uploadFile(new File(ballVideoId));

            getBallVideo(StreamingActivity.this).setVideoPath(String.valueOf(path));
            getBallVideo(StreamingActivity.this).setBallSequence(ballSequence);
            ballSyncManager.insertBallVideo(getBallVideo(StreamingActivity.this));
          } else if(!AppUtils.isBlank(ballVideoId)){
            File file = new File(ballVideoId);
            if(file.exists()){
              AppLogger.log("file deleted "+file.delete());
            }
          }
          Toast.makeText(StreamingActivity.this, "Ball recorded", Toast.LENGTH_SHORT).show();
          // Clip state is cleared only when a ball video was attached. Otherwise ballVideoId keeps
          // the deleted file's path.
          if(getBallVideo(StreamingActivity.this) !=null){
            setBallVideo(StreamingActivity.this, null);
            ballVideoId = null;
            setGoingLiveFlag(StreamingActivity.this, false);
          }
        }
      }
    });

    btnMute.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Ticker reset: the old receiver is dropped and the client disconnected. For 4000 ms
        // nothing is received, then a new client and receiver are set up.
        applyStatusEvent(StreamingActivity.this, "BUTTON_RESET_TICKER");
        try {
          LocalBroadcastManager.getInstance(StreamingActivity.this).unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
          e.printStackTrace();
        }
        NorviRexStreaming.getInstance().disconnectClient();

        new Handler().postDelayed(new Runnable() {
          @Override public void run() {
            NorviRexStreaming.getInstance().connect(getSponsorPosition(StreamingActivity.this));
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

    // LocalBroadcastManager delivers only within this app's process. Ticker data arrives on
    // "intent_filter_mqtt_data".
    connectionReceiver = new TopicMessageReceiver();
    try {
      LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, new IntentFilter("intent_filter_mqtt_data"));
    } catch (Exception e) {
      e.printStackTrace();
    }

    AppLogger.log("CHENNAL " + PrefsManager.open(StreamingActivity.this, AppConstants.PREFS_NAME).getInt("pref_key_channel_number"));
    if (PrefsManager.open(this, AppConstants.PREFS_NAME).getInt("pref_key_channel_number") == 1) {
      progressDialog = AppUtils.showCustomProgressDialog(this, true);

      // Both timeout settings on this client are 60 seconds.
      b0_2 httpClient = new b0_2.a_2().d(60L, TimeUnit.SECONDS).J(60L, TimeUnit.SECONDS).b();

      // Retrofit and apiService are built only for channel 1, so they stay null on the other
      // channels. Retrofit requires the base URL to end with "/".
      retrofit = new Retrofit.Builder().baseUrl("https://www.googleapis.com/youtube/v3/")
          .client(httpClient)
          .addConverterFactory(GsonConverterFactory.create())
          .build();

      apiService = retrofit.create(YoutubeLiveApi.class);
      checkYoutubeStreamStatus();
    } else if (PrefsManager.open(this, AppConstants.PREFS_NAME).getInt("pref_key_channel_number") == 2) {
      progressDialog = AppUtils.showCustomProgressDialog(this, true);
      checkFacebookStreamStatus();
    } else {
      // For custom channels the progress dialog is shown, but no status check is started here.
      progressDialog = AppUtils.showCustomProgressDialog(this, true);
    }

    btnScore.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (layOverlayOptions.getVisibility() == View.VISIBLE) {
          StreamingActivity.hideOverlayOptions(StreamingActivity.this);
        } else {
          layOverlay.setBackgroundResource(R.color.black_50_opacity);
          layOverlayOptions.setVisibility(View.VISIBLE);
          btnScore.setText(R.string.close);

          // Overlay items are loaded only while the list is empty, so reopening the panel does not
          // reload them.
          if (getOverlayItems(StreamingActivity.this).size() == 0) {
            StreamingActivity.loadOverlayItems(StreamingActivity.this);
          }
        }
      }
    });

    recyclerViewOverlayOptions.k(new x3.a_2() {
      @Override public void n(u3.a_2 adapter, View view, final int position) {
        super.n(adapter, view, position);
        if (view.getId() == R.id.tvName) {
          // Drops any steps an earlier overlay choice still has queued, so they cannot run over
          // the new one. A fresh handler is then used for this choice.
          if (captureHandler != null) {
            captureHandler.removeCallbacksAndMessages(null);
          }
          captureHandler = new Handler();
          String name = getOverlayItems(StreamingActivity.this).get(position).getName();
          // Names are matched case-insensitively against string resources. Batsman score is the
          // only choice that leaves the option panel open.
          if (name.equalsIgnoreCase(getString(R.string.match_preview))) {
            StreamingActivity.hideOverlayOptions(StreamingActivity.this);
            StreamingActivity.showMatchPreview(StreamingActivity.this);
          } else if (name.equalsIgnoreCase(getString(R.string.match_summary))) {
            StreamingActivity.hideOverlayOptions(StreamingActivity.this);
            StreamingActivity.showMatchSummary(StreamingActivity.this);
          } else if (name.equalsIgnoreCase(getString(R.string.batting_scorecard))) {
            StreamingActivity.hideOverlayOptions(StreamingActivity.this);
            fetchScoreCard(true);
          } else if (name.equalsIgnoreCase(getString(R.string.bowling_scorecard))) {
            StreamingActivity.hideOverlayOptions(StreamingActivity.this);
            fetchScoreCard(false);
          } else if (name.equalsIgnoreCase(getString(R.string.partnership))) {
            StreamingActivity.hideOverlayOptions(StreamingActivity.this);
            getScoreCard();
          } else if (name.equalsIgnoreCase(getString(R.string.playing_xi))) {
            StreamingActivity.hideOverlayOptions(StreamingActivity.this);
            StreamingActivity.showPlayingXI(StreamingActivity.this);
          } else if (name.equalsIgnoreCase(getString(R.string.batsman_score))) {
            StreamingActivity.showBatsmanScore(StreamingActivity.this);
          } else if (name.equalsIgnoreCase(getString(R.string.player_of_the_match))) {
            StreamingActivity.hideOverlayOptions(StreamingActivity.this);
            StreamingActivity.showPlayerOfTheMatch(StreamingActivity.this);
          } else if (name.equalsIgnoreCase(getString(R.string.striker_batsman_career))) {
            StreamingActivity.hideOverlayOptions(StreamingActivity.this);
            // "sb" and "nsb" select striker and non-striker. The bowler career choice also passes
            // "sb", with the role "BOWLER".
            StreamingActivity.showTeamMessage(StreamingActivity.this, "sb", "BATSMAN");
          } else if (name.equalsIgnoreCase(getString(R.string.non_striker_batsman_career))) {
            StreamingActivity.hideOverlayOptions(StreamingActivity.this);
            StreamingActivity.showTeamMessage(StreamingActivity.this, "nsb", "BATSMAN");
          } else if (name.equalsIgnoreCase(getString(R.string.bowler_career))) {
            StreamingActivity.hideOverlayOptions(StreamingActivity.this);
            StreamingActivity.showTeamMessage(StreamingActivity.this, "sb", "BOWLER");
          }
        }
      }

      @Override public void s(u3.a_2 adapter, View view, int position) {

      }
    });
  }

  //endregion

  public class BatteryLevelReceiver extends BroadcastReceiver {
    /**
     * A missing level reads as 0, which counts as low. A missing status reads as -1, which counts
     * as not charging.
     */
    @Override public void onReceive(Context context, Intent intent) {

      int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

      int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
          status == BatteryManager.BATTERY_STATUS_FULL);

      // First alert at 20%, second alert at 15%
      if (!batteryLowAlerted && !isCharging && level <= 20) {
        batteryLowAlerted = true;
        applyStringValue(StreamingActivity.this, "batteryLow");
        return;
      }
      // isRecording acts as the second one-shot flag here. A charging or full status suppresses
      // both alerts.
      if (!isRecording && !isCharging && level <= 15) {
        isRecording = true;
        applyStringValue(StreamingActivity.this, "batteryLow");
      }

    }
  }
}
