package com.norvirex.streaming;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.norvirex.streaming.android.view.TextView;
import com.norvirex.streaming.api.response.BaseResponse;
import com.norvirex.streaming.api.response.ErrorResponse;
import com.norvirex.streaming.model.SponsorModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import app.attrs.AppConstants;
import database.BallStatisticsDbHelper;
import database.BallStatisticsTable;
import app.network.api.ApiClient;
import app.network.api.ApiResponseCallback;
import app.ui.AnalyticsTracker;
import app.ui.AppUtils;
import app.ui.PrefsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import app.logging.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import x9.f_2;

/**
 * Runs the camera stream and draws the score ticker and scorecards as bitmaps into the overlay
 * filter. It also reacts to connection callbacks, syncs pending balls to the server, and ends the
 * process on any uncaught exception.
 */
public class StreamingActivity extends e.b_2 implements oa.d_2, SurfaceHolder.Callback, View.OnTouchListener, Thread.UncaughtExceptionHandler {
    public Dialog progressDialog;
    @BindView(R.id.lay_overlay)
    RelativeLayout layOverlay;
    public LinearLayout layLoading;
    public LinearLayout layMatch;
    public LinearLayout layMatchDetails;
    public LinearLayout tickerLayout;
    public LinearLayout battingLayout;
    public LinearLayout bowlingLayout;
    @BindView(R.id.tv_poor_connection)
    TextView tvPoorConnection;
    public TextView tvTitle, tvPlayerName, tvScore, teamAHeaderText, teamBHeaderText, batsman1Text, batsman2Text, thisOverText;
    public TextView bowlerName, oversLabelText, bowlerFigures, inningNameText, overlayScoreText;
    public TextView matchDateTimeText, batsman1ScoreText, batsman2ScoreText;
    public TextView bowlingInningText, batsmenTeamNameText, bowlingTeamNameText, infoLabel;
    public TextView battingOversLabel, bowlingOversLabel;
    public TextView battingExtrasText, bowlingExtrasText;
    public ImageView bannerImage;
    public LinearLayout controlsLayout;
    public Button btnStart, btnStop, btnMute, btnPause, btnEndStream;
    public ta.a_2 gpuImageView;
    public Handler mainHandler = new Handler();
    public Handler overlayHandler = new Handler();
    public Handler reconnectHandler = new Handler();
    public Handler retryHandler = new Handler();
    public Handler captureHandler;
    public HorizontalScrollView inningScroll;
    public LinearLayout inningBreakTickerLayout;
    public AmazonS3 s3Client;
    public TransferUtility transferUtility;

    public File recordingDir;
    public TopicMessageReceiver connectionReceiver;
    public BroadcastReceiver batteryReceiver;
    public String currentEventType = "";
    public String lastBallStatus = "";
    public int matchId, sponsorIndex = 0, pendingExtras = 0;
    public String accessKey, accessToken, streamId;
    public ArrayList<SponsorModel> sponsors = new ArrayList<>();
    public boolean matchEnded = false;
    public Gson gson = new GsonBuilder().create();
    public BallStatisticsDbHelper ballSyncManager;
    public Runnable overlayRunnable = new Runnable() {
        @Override
        public void run() {
            StreamingActivity.runOverlayAction(StreamingActivity.this);
        }
    };
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            StreamingActivity.runOverlayUpdate(StreamingActivity.this);
        }
    };
    public Runnable recordingStopTask = new Runnable() {
        @Override
        public void run() {
            // Skipped while finishing, so no overlay refresh touches views being torn down.
            if (!isFinishing())
                StreamingActivity.refreshOverlayData(StreamingActivity.this);
        }
    };
    public String lastBatsmanId = "";

    public String matchType = "";

    /**
     * Placeholders until showMatchDetails replaces the team names and turns sessionId from a
     * millisecond timestamp into a formatted start time.
     */
    public String teamAKey = "teamA", teamBKey = "teamB", sessionId = String.valueOf(System.currentTimeMillis());

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        AppLogger.debug("onDestroy");
        super.onDestroy();
        gpuImageView.P();
        gpuImageView.R();

        try {
            // A failure here is logged and swallowed so the client disconnect below still runs.
            y0.a_2.b(StreamingActivity.this).e(connectionReceiver);
            y0.a_2.b(StreamingActivity.this).e(batteryReceiver);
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
        // The stop button is re-enabled on every resume.
        btnStop.setEnabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the request tagged "go_live_stream" so no response arrives after the activity
        // stops.
        ApiClient.cancelRequest("go_live_stream");
    }

    @Override
    public void v(long elapsedSeconds) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Every touch hides the controls and clears the overlay background. Only multi-pointer
        // moves reach E(), and returning true consumes all events.
        controlsLayout.setVisibility(View.GONE);
        layOverlay.setBackgroundResource(0);
        if (event.getPointerCount() > 1) {
            if (action == MotionEvent.ACTION_MOVE) {
                gpuImageView.E(event);
            }
        }
        return true;
    }

    public final void applyOverlayFilter(Bitmap viewBitmap) {
        //stop timer to deque all other calls
        if (overlayHandler != null)
            overlayHandler.removeCallbacks(sponsorRotator);
        // compress the bitmap to JPEG and decode it again
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so transparent parts of the view come back opaque after
        // decoding. Quality 30 keeps the encoded image small at the cost of detail.
        viewBitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
        byte[] byteArray = stream.toByteArray();
        viewBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

        u9.c_2 filterWatermark = new u9.c_2();
        gpuImageView.l().setFilter(filterWatermark);
        filterWatermark.w(viewBitmap);
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;
        // The ticker size is given relative to the display metrics, width against width and height
        // against height.
        filterWatermark.v(computeRatioPercent(screenWidth, tickerLayout.getWidth()), computeRatioPercent(screenHeight, tickerLayout.getHeight()));
        //Place it at the bottom
        filterWatermark.u(f_2.BOTTOM);
    }

    public final void scheduleScreenshot() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String ballInfo = tvPlayerName.getText().toString();

                // Branch order sets priority: a non-blank lastBallStatus wins over an inning
                // break, which wins over the new-over check. Only when none match is the plain
                // ticker redrawn, after a further 500 ms.
                if (!AppUtils.isBlank(lastBallStatus)) {
                    if (getAttemptCount(StreamingActivity.this) == 0) {
                        updateSessionTime(StreamingActivity.this);
                    } else {
                        applyAttemptState(StreamingActivity.this, 45000);
                    }
                } else if (currentEventType.equalsIgnoreCase("INNING-BREAK")) {
                    //update only first time
                    if (getAttemptCount(StreamingActivity.this) == 0 && getBitrateKbps(StreamingActivity.this) == 1) {
                        updateSessionTime(StreamingActivity.this);
                    } else {
                        applyPlayerState(StreamingActivity.this, 45000);
                    }
                } else if (ballInfo.contains(".") && ballInfo.split("\\.")[1].equalsIgnoreCase("0") && !ballInfo.split("\\.")[0].equalsIgnoreCase(getPendingLabel(StreamingActivity.this))) {
                    applyPlayerState(StreamingActivity.this, 20000);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap ticker = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas tickerCanvas = new Canvas(ticker);
                            tickerLayout.draw(tickerCanvas);
                            applyLogoBitmap(StreamingActivity.this, ticker);
                        }
                    }, 500);
                }
            }
        }, 3500);
    }

    @Override
    public void r(final String reason) {
        // r() and s() update views, so their work is posted to the main thread.
        StreamingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug("Failed reason " + reason);
                Toast.makeText(StreamingActivity.this, "Connection failed. " + reason, Toast.LENGTH_SHORT).show();
                StreamingActivity.getStreamController(StreamingActivity.this).R();
                StreamingActivity.getStopButton(StreamingActivity.this).setText("start");
                StreamingActivity.getStopButton(StreamingActivity.this).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_resume, 0, 0, 0);
                if (!isFinishing()) {
                    layLoading.setVisibility(View.GONE);
                }
                if (progressDialog != null && progressDialog.isShowing())
                    AppUtils.dismissDialogSafely(progressDialog);

                // Pending reconnect and retry runnables are dropped so that neither fires after a
                // failed connection.
                if (reconnectHandler != null)
                    reconnectHandler.removeCallbacks(getOverlayRunnable(StreamingActivity.this));
                if (retryHandler != null)
                    retryHandler.removeCallbacks(getStatusRunnable(StreamingActivity.this));
                try {
                    // Analytics failures are caught so the UI reset above is never undone by a
                    // logging error.
                    AnalyticsTracker.getInstance(getApplicationContext()).logEvent("RTMP_CONNECTION_FAILED", "REASON", reason, "MATCH_ID", String.valueOf(getSponsorPosition(StreamingActivity.this)));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void s() {
        StreamingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(StreamingActivity.this, "Disconnected", Toast.LENGTH_SHORT).show();
                applyOverlayText(StreamingActivity.this, "PAUSED");
                // The live flag is read before it is cleared below, so the automatic-pause event
                // is sent only when the flag was already false.
                if (!isLiveFlag(StreamingActivity.this)) {
                    applyStatusEvent(StreamingActivity.this, "PAUSE_STREAM_AUTOMATICALLY");
                }
                setLiveFlag(StreamingActivity.this, false);
                if (!isFinishing()) {
                    layLoading.setVisibility(View.GONE);
                }
                if (progressDialog != null && progressDialog.isShowing())
                    AppUtils.dismissDialogSafely(progressDialog);
            }
        });
    }

    public final void showFirstSponsor(int buffer, boolean switchMode, int timing) {
        bannerImage.setVisibility(View.VISIBLE);
        // The index is reset to 0 each call, so this always shows the first sponsor. An empty list
        // hides the banner.
        pendingExtras = 0;
        if (sponsors.size() > 0 && pendingExtras < sponsors.size()) {
            bannerImage.setVisibility(View.VISIBLE);
            showSponsors(sponsors, sponsors.get(pendingExtras));
        } else {
            bannerImage.setVisibility(View.GONE);
        }
    }

    public void initTransferUtility() {
        // The builder takes s3Client as it is at this moment, so s3Client must be assigned before
        // this runs.
        transferUtility = TransferUtility.builder().s3Client(s3Client).context(this).defaultBucket(AppConstants.S3_BUCKET).build();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AppLogger.debug("surfaceCreated");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    // The button label acts as stream state: "start" is set on connection failure
                    // and surface loss. The clicks fire only in that state, after 2 s, stop button
                    // first and then next button. Any change to the label text must match these
                    // checks.
                    if (getStopButton(StreamingActivity.this).getText().toString().equalsIgnoreCase("start")) {
                        getStopButton(StreamingActivity.this).callOnClick();
                        getNextButton(StreamingActivity.this).callOnClick();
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
        // The stop via P() runs before R(); the button is reset to "start" only when s() holds.
        // O() runs on every surface loss.
        if (gpuImageView.q() || gpuImageView.r()) {
            gpuImageView.P();
        }
        if (gpuImageView.s()) {
            gpuImageView.R();
            btnStop.setText("start");
            if (!isFinishing()) {
                layLoading.setVisibility(View.GONE);
            }
            btnStop.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_resume, 0, 0, 0);
        }
        gpuImageView.O();
    }

    public final void showMatchDetails(JSONObject jsonObject) {
        layMatch.setVisibility(View.GONE);
        layMatchDetails.setVisibility(View.VISIBLE);

        teamAKey = jsonObject.optJSONObject("team_a").optString("name");
        teamBKey = jsonObject.optJSONObject("team_b").optString("name");
        // sessionId changes here from the creation timestamp to the start time re-formatted from
        // yyyy-MM-dd'T'HH:mm:ss to a 12-hour dd-MMM-yy hh:mm aa form.
        sessionId = AppUtils.convertDateFormat(jsonObject.optString("start_datetime"), "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yy hh:mm aa");
        teamAHeaderText.setText(teamAKey);
        teamBHeaderText.setText(teamBKey);
        matchDateTimeText.setText(getString(R.string.match_time, sessionId));

        // The capture waits 500 ms so the ticker has been laid out with the new text.
        // Bitmap.createBitmap throws if width or height is 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap ticker = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tickerCanvas = new Canvas(ticker);
                tickerLayout.draw(tickerCanvas);
                applyLogoBitmap(StreamingActivity.this, ticker);
            }
        }, 500);
    }

    public final void showBatsman(final int batsmanNo, final JSONObject jsonObject) {
        String playerName = "";
        if (jsonObject.has("player_name")) {
            playerName = jsonObject.optString("player_name");
        } else {
            playerName = jsonObject.optString("name");
        }
        // Builds "runs(balls)" with a trailing "*" only for status SB. For example, runs 34, balls
        // 20 and status SB give "34(20)*".
        String playerScoreInfo = jsonObject.optString("runs") + "(";
        playerScoreInfo += jsonObject.optString("balls");
        playerScoreInfo += ")";
        if (!AppUtils.isBlank(jsonObject.optString("status"))) {
            if (jsonObject.optString("status").equalsIgnoreCase("SB"))
                playerScoreInfo += "*";
        }
        // Any batsmanNo other than 1 fills the second slot.
        if (batsmanNo == 1) {
            batsman1Text.setText(playerName);
            batsman1ScoreText.setText(playerScoreInfo);
        } else {
            batsman2Text.setText(playerName);
            batsman2ScoreText.setText(playerScoreInfo);
        }
    }

    public final void showBowler(final int bowlerNo, JSONObject jsonObject) {
        if (jsonObject.has("player_name")) {
            bowlerName.setText(jsonObject.optString("player_name"));
        } else {
            bowlerName.setText(jsonObject.optString("name"));
        }
        // Figures read overs-maidens-runs-wickets, such as "4-0-28-2". For The Hundred the ball
        // count takes the place of overs, as in "20-0-28-2".
        if (AppUtils.isTheHundred(matchType)) {
            bowlerFigures.setText(jsonObject.optString("balls"));
        } else {
            bowlerFigures.setText(jsonObject.optString("overs"));
        }
        bowlerFigures.append("-" + jsonObject.optString("maidens"));
        bowlerFigures.append("-" + jsonObject.optString("runs"));
        bowlerFigures.append("-" + jsonObject.optString("wickets"));
    }

    public final void showPoorConnection(String message) {
        tvPoorConnection.setText(message);
        tvPoorConnection.setVisibility(View.VISIBLE);
    }

    public final void showUnmuteConfirm(boolean firstTime) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        // Confirming switches the button icon and text to the unmuted state
                        // together with the call to i().
                        getNextButton(StreamingActivity.this).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unmute, 0, 0, 0);
                        StreamingActivity.getStreamController(StreamingActivity.this).i();
                        getNextButton(StreamingActivity.this).setText(getString(R.string.mute));
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        String cancelLabel = "";
        // On the first prompt the cancel label is left empty; later prompts pass the localized
        // cancel text.
        if (!firstTime) {
            cancelLabel = getString(R.string.cancel);
        }

        AppUtils.showCustomAlertDialog(this, getString(R.string.mute_audio_alert_title), getString(R.string.are_you_sure_unmute_stream), getString(R.string.ok), cancelLabel, dialogClickListener, true);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        AppLogger.info("catch exception " + ex.getMessage());
        sendEvent("streamingStops");
        // sendEvent runs before the process ends. System.exit(2) stops the whole process with a
        // non-zero status right after finish(), so no further lifecycle work is certain to run.
        finish();
        System.exit(2);
    }

    public final void clearOverlayState() {
    }

    public final void showBowlingScorecard() {
        hideScoreOverlay();
        // A blank score text means no scorecard data is shown yet. The ticker is drawn and the
        // card fetched. Otherwise the card is drawn and the ticker restored after resumeTime
        // seconds, the preference defaulting to 4, which is 4000 ms.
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

            captureHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bitmap tickerBitmap = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                    //create a canvas for the layout
                    Canvas tickerCanvasBitmap = new Canvas(tickerBitmap);
                    //draw the view on the canvas
                    tickerLayout.draw(tickerCanvasBitmap);
                    applyLogoBitmap(StreamingActivity.this, tickerBitmap);
                }
            }, resumeTime * 1000);
        }

    }

    public final void showBattingScorecard() {
        hideScoreOverlay();
        // Same flow as the bowling card, with its own preference key and a default of 4 seconds.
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
                    applyLogoBitmap(StreamingActivity.this, tickerBitmap);
                }
            }, resumeTime * 1000);
        }

    }

    public final void syncBallsToServer() {//send balls to server
        JSONArray arrayBalls = null;
        JSONObject matchJson = new JSONObject();
        try {
            matchJson.put("match_id", matchId);
            matchJson.put("teamId_A", AppConstants.teamIdA);
            matchJson.put("teamId_B", AppConstants.teamIdB);
            matchJson.put("current_inning", AppConstants.currentInning);
            arrayBalls = ballSyncManager.getPendingBalls(matchId, AppConstants.currentInning);
            matchJson.put(BallStatisticsTable.KEY_BALLS, arrayBalls);
            // Only an empty array ends the sync early; a null array still sends the request. On a
            // JSONException the request is still sent with whatever fields were put before it.
            if (arrayBalls != null && arrayBalls.length() == 0) {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLogger.debug(matchJson);
        JsonObject jsonObject = gson.fromJson(matchJson.toString(), JsonObject.class);
        // The callback marks only the balls read here, so balls stored while the request is in
        // flight stay pending for the next sync.
        final JSONArray syncArray = arrayBalls;
        NorviRexStreaming.component.syncVideoAnalysisData(accessKey, accessToken, jsonObject).enqueue(new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse errorResponse, BaseResponse mResponse) {
                if (errorResponse != null) {
                    AppLogger.debug("error Sync ball " + errorResponse.getMessage());
                } else {
                    AppLogger.info("Success Sync ball " + mResponse);
                    if (syncArray != null && syncArray.length() > 0) {
                        for (int i = 0; i < syncArray.length(); i++) {
                            try {
                                int ballLocalId = syncArray.getJSONObject(i).getInt(BallStatisticsTable.KEY_BALL_ID);
                                // Only positive local ids are marked synced. A bad entry is logged
                                // and skipped, and the rest of the array is still processed.
                                if (ballLocalId > 0) {
                                    ballSyncManager.markBallSynced(ballLocalId, getSponsorPosition(StreamingActivity.this));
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

    public final void captureScorecardDelayed(int scorecardSeconds) {
        if (!AppUtils.isBlank(overlayScoreText.getText().toString()) && (battingLayout.getVisibility() != View.GONE && battingLayout.getHeight() >= 1)) {
            // The delay passed below is this value unchanged, so it is in milliseconds, unlike the
            // seconds times 1000 used by the two scorecard methods. The capture only runs when the
            // scorecard text is set and the batting layout is visible with a height of at least 1
            // pixel, since Bitmap.createBitmap throws on a zero size.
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
                    if (currentEventType.equalsIgnoreCase("INNING-BREAK") && sponsorIndex > 0) {
                        applyIntValue(StreamingActivity.this, 45000);
                    } else {
                        if (overlayHandler != null) {
                            overlayHandler.removeCallbacks(sponsorRotator);
                        }
                        Bitmap tickerBitmap = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                        //create a canvas for the layout
                        Canvas tickerCanvasBitmap = new Canvas(tickerBitmap);
                        //draw the view on the canvas
                        tickerLayout.draw(tickerCanvasBitmap);
                        applyLogoBitmap(StreamingActivity.this, tickerBitmap);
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
        initAmazonS3Client(new BasicAWSCredentials(AppConstants.accessKeyId, AppConstants.secretAccessKey));
    }
}
