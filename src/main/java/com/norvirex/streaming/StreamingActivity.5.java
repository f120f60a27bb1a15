package com.norvirex.streaming;

import app.attrs.AppConstants;
import app.attrs.BattingAdapter;
import app.attrs.BowlingAdapter;
import app.attrs.FallOfWicketAdapter;
import app.network.api.ApiClient;
import app.network.api.ApiResponseCallback;
import app.ui.AppUtils;
import app.ui.InningsData;
import app.ui.MatchScore;
import app.ui.PrefsManager;
import database.BallStatisticsDbHelper;
import app.logging.AppLogger;
import overlay.OverlayManager;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.norvirex.streaming.android.view.CircleImageView;
import com.norvirex.streaming.android.view.TextView;
import com.norvirex.streaming.api.response.BaseResponse;
import com.norvirex.streaming.api.response.ErrorResponse;
import com.norvirex.streaming.api.response.GoLiveStreamRequest;
import com.norvirex.streaming.data.BallStatisticsVideo;
import com.norvirex.streaming.util.MatchInning;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that runs a live stream for one match and overlays the live score, the scorecard and a
 * match preview on the camera view. It also records per-ball video clips on START_BALL and
 * END_BALL commands.
 */
public class StreamingActivity extends e.b_2 implements oa.d_2, SurfaceHolder.Callback, View.OnTouchListener,
        Thread.UncaughtExceptionHandler {
    public TextView tvRunsOverlay;
    public TextView tvOversOverlay;
    public TransferUtility transferUtility;
    public TextView tvOversLabelOverlay;
    public TextView tvWicketsOverlay;
    public ImageView ivAction;
    public ImageView ivLiveIndicator;
    public TextView tvLiveStatus;
    public RecyclerView rvBatting;
    public RecyclerView rvBowling;
    public RecyclerView rvFallOfWickets;
    public TextView tvOversHeader;
    public Button btnRecord;
    public Button btnOption;
    public TextView tvMessage;
    public TextView tvStatus;
    public String streamKey;
    public int matchId;
    public LinearLayout layMatchSummary;
    public int streamMode;
    public String authToken;
    public LinearLayout layZoomHelp;
    public String deviceId;
    public ta.a_2 streamCamera;
    @BindView(com.norvirex.streaming.R.id.btnScore)
    Button btnScore;
    public TextView tvTitle;
    public TextView tvSubtitle;
    public ZoomControls zoomControls;
    public TextView tvDetails;
    public BallStatisticsVideo ballVideo;
    @BindView(com.norvirex.streaming.R.id.ivMatchPreviewTeamALogo)
    CircleImageView ivMatchPreviewTeamALogo;
    @BindView(com.norvirex.streaming.R.id.ivMatchPreviewTeamBLogo)
    CircleImageView ivMatchPreviewTeamBLogo;
    public TextView tvSummary;
    public BattingAdapter battingAdapter;
    @BindView(com.norvirex.streaming.R.id.layMatchPreview)
    LinearLayout layMatchPreview;
    @BindView(com.norvirex.streaming.R.id.layOverlay)
    RelativeLayout layOverlay;
    @BindView(com.norvirex.streaming.R.id.layOverlayOptions)
    LinearLayout layOverlayOptions;
    public BowlingAdapter bowlingAdapter;
    public TextView tvFooter;
    public FallOfWicketAdapter fallOfWicketAdapter;
    public LinearLayout layTicker;
    public LinearLayout layScorecard;
    public LinearLayout layScorecardDetails;
    public TextView tvBattingTeam;
    public TextView tvBowlingTeam;
    @BindView(com.norvirex.streaming.R.id.tvMatchPreviewGroundAndCity)
    TextView tvMatchPreviewGroundAndCity;
    @BindView(com.norvirex.streaming.R.id.tvMatchPreviewOvers)
    TextView tvMatchPreviewOvers;
    @BindView(com.norvirex.streaming.R.id.tvMatchPreviewTeamAName)
    TextView tvMatchPreviewTeamAName;
    @BindView(com.norvirex.streaming.R.id.tvMatchPreviewTeamBName)
    TextView tvMatchPreviewTeamBName;
    @BindView(com.norvirex.streaming.R.id.tvMatchPreviewTournamentName)
    TextView tvMatchPreviewTournamentName;
    @BindView(com.norvirex.streaming.R.id.tvPoorConnection)
    TextView tvPoorConnection;
    public TextView tvInning;
    public TextView tvInningOverlay;
    public Dialog goLiveDialog;
    public TextView tvRuns;
    public String streamSource;
    public TextView tvOvers;
    public String ballVideoPath;
    public TextView tvOversLabel;
    public TextView tvWickets;
    public BallStatisticsDbHelper ballStatisticsDbHelper;
    /**
     * Both handlers are built with the activity, so posted runnables run on the thread that
     * created it. streamStatusHandler carries every status poll.
     */
    public Handler streamStatusHandler = new Handler();
    public Handler goLiveHandler = new Handler();
    public int ballVideoDuration = 0;
    public int cameraFacing = 1;
    public int pageIndex = 1;
    public OverlayManager overlayManager = new OverlayManager();
    public boolean isBallInProgress = false;
    public boolean isPaused = false;
    /**
     * Stays -1 until a START_BALL command carries "is_auto_ball_video". Later commands without the
     * key keep the last value.
     */
    public int autoBallVideo = -1;
    public String matchType = "";

    public final void loadMatchPreview() {
        // Uses a device id read fresh from AppUtils, unlike getUpcomingMatchInfo, which sends the
        // deviceId field.
        ApiClient.request("getUpcomingMatchInfo", NorviRexStreaming.component.getUpcomingScorecardInfo(AppUtils.getAndroidId(this), authToken, matchId), new ApiResponseCallback() {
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
                        // oversText reads it back through getActiveEvent.
                        StreamingActivity.setActiveEvent(StreamingActivity.this, jsonObject.optString("match_type"));
                        if (!AppUtils.isBlank(jsonObject.optString("tournament_name"))) {
                            tvMatchPreviewTournamentName.setText(jsonObject.optString("tournament_name"));
                        } else {
                            tvMatchPreviewTournamentName.setText(getString(com.norvirex.streaming.R.string.individual_match));
                        }
                        tvMatchPreviewGroundAndCity.setText(jsonObject.optString("ground_name") + ", " + jsonObject.optString("city_name"));
                        // Unlimited overs ("-1") show the match type, or a test match by default
                        String oversText = jsonObject.optString("overs").equalsIgnoreCase("-1") ? AppUtils.isTheHundred(StreamingActivity.getActiveEvent(StreamingActivity.this)) ? StreamingActivity.getActiveEvent(StreamingActivity.this) : "Test Match" : jsonObject.optString("overs") + " OVERS";
                        // The round name is prefixed only when present, for example "Final | 20
                        // OVERS | START AT 06:30 PM". Without it the text is "20 OVERS | START AT
                        // 06:30 PM".
                        if (!AppUtils.isBlank(jsonObject.optString("tournament_round_name"))) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(jsonObject.optString("tournament_round_name"));
                            sb.append(" | ");
                            sb.append(oversText);
                            sb.append(" | START AT ");
                            // Converts "yyyy-MM-dd'T'HH:mm:ss" into 12-hour "hh:mm aa", then
                            // upper-cases it. For example, a start time of 18:30:00 becomes "06:30
                            // PM".
                            sb.append(AppUtils.convertDateFormat(jsonObject.optString("start_datetime"), "yyyy-MM-dd'T'HH:mm:ss", "hh:mm aa").toUpperCase());
                            tvMatchPreviewOvers.setText(sb.toString());
                        } else {
                            StringBuilder sb = new StringBuilder();
                            sb.append(oversText);
                            sb.append(" | START AT ");
                            sb.append(AppUtils.convertDateFormat(jsonObject.optString("start_datetime"), "yyyy-MM-dd'T'HH:mm:ss", "hh:mm aa").toUpperCase());
                            tvMatchPreviewOvers.setText(sb.toString());
                        }
                        JSONObject teamA = jsonObject.optJSONObject("team_a");
                        tvMatchPreviewTeamAName.setText(teamA.optString("name"));
                        // An empty or missing logo shows the player placeholder instead of loading
                        // an image.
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
                        // onMatchPreviewReady runs 500 ms after the preview views are filled, on a
                        // Handler bound to this callback's thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                StreamingActivity.onMatchPreviewReady(StreamingActivity.this);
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
        ApiClient.request("get_upcoming_match_info", NorviRexStreaming.component.getUpcomingScorecardInfo(deviceId, authToken, matchId), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse error, BaseResponse response) {
                if (error != null) {
                    AppLogger.log("get_upcoming_match_info err " + error);
                    return;
                }
                // The Gson object is reparsed through its string form so processJsonObject can
                // read it as an org.json JSONObject.
                JsonElement data = (JsonObject) response.getData();
                AppLogger.log("get_upcoming_match_info jsonObject " + data.toString());
                try {
                    JSONObject upcomingMatchInfo = new JSONObject(data.toString());
                    StreamingActivity.processJsonObject(StreamingActivity.this, upcomingMatchInfo);
                    // A missing "tournament_id" reads as 0, so the flag is changed only for
                    // tournament matches.
                    if (upcomingMatchInfo.optInt("tournament_id") > 0) {
                        StreamingActivity.applyBooleanFlag(StreamingActivity.this, false);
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
        GoLiveStreamRequest goLiveStreamRequest = new GoLiveStreamRequest(matchId, streamKey, streamSource);
        ApiClient.request("go_live_stream", NorviRexStreaming.component.goLiveBroadcastNow(deviceId, authToken, goLiveStreamRequest), new ApiResponseCallback() {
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
                    if (jsonObject.optString("status").equalsIgnoreCase("live")) {
                        AppUtils.dismissDialogSafely(goLiveDialog);
                        // While live, the poll slows to every 30 s. It only speeds up to 5 or 10 s
                        // once the server stops reporting "live".
                        streamStatusHandler.postDelayed(StreamingActivity.getOverlayRunnable(StreamingActivity.this), 30000L);
                        // "bad" and "noData" both set the "badHealth" state. The message and
                        // status event fire only while tvPoorConnection is hidden, so repeated bad
                        // polls raise one event, not one per poll.
                        if (jsonObject.optString("health_status").equalsIgnoreCase("bad")) {
                            StreamingActivity.applyStringValue(StreamingActivity.this, "badHealth");
                            if (tvPoorConnection.getVisibility() == View.GONE) {
                                StreamingActivity.showPoorConnectionMessage(StreamingActivity.this, getString(com.norvirex.streaming.R.string.poor_connection));
                                StreamingActivity.applyStatusEvent(StreamingActivity.this, "BAD_HEALTH");
                            }
                        } else if (jsonObject.optString("health_status").equalsIgnoreCase("noData")) {
                            StreamingActivity.applyStringValue(StreamingActivity.this, "badHealth");
                            if (tvPoorConnection.getVisibility() == View.GONE) {
                                StreamingActivity.showPoorConnectionMessage(StreamingActivity.this, getString(com.norvirex.streaming.R.string.no_data_send));
                                StreamingActivity.applyStatusEvent(StreamingActivity.this, "NO_DATA");
                            }
                        } else {
                            // Any other health value hides the warning again, so the next bad poll
                            // can raise a fresh event.
                            tvPoorConnection.setVisibility(View.GONE);
                            StreamingActivity.applyStringValue(StreamingActivity.this, "streamActive");
                        }
                        tvLiveStatus.setText(com.norvirex.streaming.R.string.tab_live);
                        tvLiveStatus.setTextColor(ContextCompat.getColor(StreamingActivity.this, com.norvirex.streaming.R.color.red_link));
                        ivLiveIndicator.setBackgroundResource(com.norvirex.streaming.R.drawable.animated_live);
                        ((AnimationDrawable) ivLiveIndicator.getBackground()).start();
                        // Show the zoom help overlay only once
                        if (!PrefsManager.open(StreamingActivity.this, AppConstants.PREFS_NAME).getBoolean("pref_key_zoom_help", Boolean.FALSE)) {
                            layZoomHelp.setVisibility(View.VISIBLE);
                            layOverlay.setBackgroundResource(com.norvirex.streaming.R.color.black_50_opacity);
                            PrefsManager.open(StreamingActivity.this, AppConstants.PREFS_NAME).putBoolean("pref_key_zoom_help", true);
                        }
                    } else {
                        // Not live: the branch depends on goLiveDialog. If the dialog exists but
                        // is no longer showing, the stream is treated as dropped. If it is still
                        // showing or was never created, the stream is treated as still starting.
                        Dialog dialog = goLiveDialog;
                        if (dialog != null && !dialog.isShowing()) {
                            // No inactive state or dialog while the stop button reads "resume".
                            // Polling still continues.
                            if (!StreamingActivity.getStopButton(StreamingActivity.this).getText().equals("resume")) {
                                StreamingActivity.applyStringValue(StreamingActivity.this, "streamInactive");
                                // The inactive dialog is created only when none exists, so polls
                                // every 10 s never stack dialogs or repeat the event.
                                if (StreamingActivity.getDialog(StreamingActivity.this) == null) {
                                    StreamingActivity.showInactiveStreamDialog(StreamingActivity.this);
                                    StreamingActivity.applyStatusEvent(StreamingActivity.this, "INACTIVE_STREAM");
                                }
                            }
                            streamStatusHandler.postDelayed(StreamingActivity.getOverlayRunnable(StreamingActivity.this), 10000L);
                        } else {
                            streamStatusHandler.postDelayed(StreamingActivity.getOverlayRunnable(StreamingActivity.this), 5000L);
                            // The 60 s go-live check is queued only while the attempt count is 0
                            // and the label does not already read live. Without the count check,
                            // each 5 s poll would queue another runnable.
                            if (goLiveHandler != null && StreamingActivity.getGoLiveAttempt(StreamingActivity.this) == 0
                                    && !tvLiveStatus.getText().toString().equals(getString(com.norvirex.streaming.R.string.tab_live))) {
                                goLiveHandler.postDelayed(StreamingActivity.getGoLiveCheckRunnable(StreamingActivity.this), 60000L);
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
     * Handles START_BALL and END_BALL commands, matched without regard to case. Other commands and
     * messages that are not JSON do nothing beyond a logged stack trace.
     */
    public final void handleBallCommand(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String command = jsonObject.optString("command", "");
            if (command.equalsIgnoreCase("START_BALL")) {
                // START_BALL is ignored while streamCamera.q() is true. END_BALL needs q() true
                // and a ball in progress. Out-of-order or duplicate commands therefore do nothing.
                if (!streamCamera.q()) {
                    // Clear the previous ball's video and path first, so a path left over from an
                    // earlier clip is never attached to this ball.
                    ballVideo = null;
                    ballVideoPath = null;
                    isBallInProgress = true;
                    // Drives recording through the button's own click handler, so the same path
                    // runs as a manual tap.
                    btnRecord.callOnClick();
                    if (jsonObject.has("is_auto_ball_video")) {
                        autoBallVideo = jsonObject.optInt("is_auto_ball_video");
                    }
                }
            } else if (command.equalsIgnoreCase("END_BALL")) {
                if (!isBallInProgress || !streamCamera.q()) {
                    return;
                }
                // Rebuilt from every END_BALL message, so the latest ball data always replaces any
                // earlier copy.
                ballVideo = new BallStatisticsVideo(jsonObject);
                ballVideo.setAutoBallVideo(autoBallVideo);
                // These are global statics, overwritten on every END_BALL that passes the guard.
                AppConstants.teamIdA = jsonObject.optInt("teamId_A");
                AppConstants.teamIdB = jsonObject.optInt("teamId_B");
                AppConstants.currentInning = jsonObject.optInt("current_inning");
                // Saved only if a clip path is already set. Otherwise isBallInProgress and
                // ballVideo stay set, and the ball stays pending after the button click below.
                if (!AppUtils.isBlank(ballVideoPath)) {
                    ballVideo.setVideoPath(String.valueOf(ballVideoPath));
                    ballVideo.setVideoDuration(ballVideoDuration);
                    ballStatisticsDbHelper.insertBallVideo(ballVideo);
                    // Reset only after the insert, so a failed path check never drops the ball
                    // state.
                    isBallInProgress = false;
                    ballVideo = null;
                    ballVideoPath = null;
                }
                btnRecord.callOnClick();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void hideOverlayOptions() {
        // Resource 0 removes the dimmed background that the first-time zoom help sets, along with
        // the options panel.
        this.layOverlay.setBackgroundResource(0);
        this.layOverlayOptions.setVisibility(View.GONE);
        this.btnScore.setText(com.norvirex.streaming.R.string.scores);
    }

    /**
     * Fills the scorecard and the score overlay from a full match JSON object. A missing "team_a"
     * or "team_b" aborts the whole update before any text changes, though both layouts are already
     * visible.
     */
    public final void setScorecardData(JSONObject jsonObject) {
        try {
            this.layScorecard.setVisibility(View.VISIBLE);
            this.layScorecardDetails.setVisibility(View.VISIBLE);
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
            // Only the inning whose number equals "current_inning" supplies the batting, bowling,
            // to-bat and fall-of-wicket arrays. They always come from element 0 of that team's
            // "scorecard" array. The loops stop at the first match.
            if (teamAInnings != null && teamAInnings.length() > 0) {
                for (int i = 0; i < teamAInnings.length(); i++) {
                    JSONObject inningObject = teamAInnings.getJSONObject(i);
                    MatchInning inning = new MatchInning(inningObject);
                    inning.setTeamAName(teamAName);
                    inning.setCurrentInning(currentInningNumber);
                    teamAInningList.add(inning);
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
            // Team B is scanned even after team A matched. If team B also has a matching inning,
            // its arrays replace team A's.
            if (teamBInnings != null && teamBInnings.length() > 0) {
                for (int i = 0; i < teamBInnings.length(); i++) {
                    JSONObject inningObject = teamBInnings.getJSONObject(i);
                    MatchInning inning = new MatchInning(inningObject);
                    inning.setTeamBName(teamBName);
                    inning.setCurrentInning(currentInningNumber);
                    teamBInningList.add(inning);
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
            // With no matching inning in either team, team B is shown as batting.
            if (teamABatting) {
                this.tvBattingTeam.setText(teamAName);
                this.tvBowlingTeam.setText(teamBName);
            } else {
                this.tvBattingTeam.setText(teamBName);
                this.tvBowlingTeam.setText(teamAName);
            }
            if (currentInning != null) {
                this.tvRuns.setText(String.valueOf(currentInning.getTotalRuns()));
                this.tvWickets.setText(String.valueOf(currentInning.getTotalWickets()));
                // For match types accepted by isValidMatchType, progress is shown in balls with a
                // "balls" label. All others use overs. The tvOversHeader below follows the same
                // rule ("B" or "O").
                this.tvOvers.setText(AppUtils.isTheHundred(this.matchType) ? currentInning.getBalls() : currentInning.getOvers());
                this.tvOversLabel.setText(AppUtils.isTheHundred(this.matchType) ? getString(com.norvirex.streaming.R.string.balls)
                        : getString(com.norvirex.streaming.R.string.overs));
                this.tvRunsOverlay.setText(String.valueOf(currentInning.getTotalRuns()));
                this.tvWicketsOverlay.setText(String.valueOf(currentInning.getTotalWickets()));
                this.tvOversOverlay.setText(AppUtils.isTheHundred(this.matchType) ? currentInning.getBalls() : currentInning.getOvers());
                this.tvOversLabelOverlay.setText(AppUtils.isTheHundred(this.matchType) ? getString(com.norvirex.streaming.R.string.balls)
                        : getString(com.norvirex.streaming.R.string.overs));
                // Inning numbers outside 1–4 leave the inning labels unchanged from the previous
                // update.
                if (currentInning.getInning() == 1) {
                    this.tvInning.setText(getString(com.norvirex.streaming.R.string.first_inning));
                    this.tvInningOverlay.setText(getString(com.norvirex.streaming.R.string.first_inning));
                } else if (currentInning.getInning() == 2) {
                    this.tvInningOverlay.setText(getString(com.norvirex.streaming.R.string.second_inning));
                } else if (currentInning.getInning() == 3) {
                    this.tvInningOverlay.setText(getString(com.norvirex.streaming.R.string.third_inning));
                } else if (currentInning.getInning() == 4) {
                    this.tvInningOverlay.setText(getString(com.norvirex.streaming.R.string.fourth_inning));
                }
            }
            ArrayList<MatchScore> battingList = new ArrayList<>();
            ArrayList<InningsData> bowlingList = new ArrayList<>();
            ArrayList<InningsData> fallOfWicketList = new ArrayList<>();
            // Each row has its own try/catch, so one malformed entry is skipped and the others are
            // still shown.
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
            // Players yet to bat are appended after the batters. Their -1 runs, balls, 4s, 6s and
            // minutes mark "no figures", as opposed to a real 0.
            if (toBeBat != null) {
                for (int i = 0; i < toBeBat.length(); i++) {
                    try {
                        JSONObject batsman = toBeBat.getJSONObject(i);
                        MatchScore matchScore = new MatchScore();
                        matchScore.setPlayerId(batsman.optInt("player_id"));
                        matchScore.setName(batsman.optString("name"));
                        matchScore.setHowToOut("");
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
            // The adapter is replaced only when rows exist. An empty or missing array leaves the
            // previous update's rows on screen. The bowling and fall-of-wicket lists follow the
            // same rule.
            if (battingList.size() > 0) {
                this.battingAdapter = new BattingAdapter(com.norvirex.streaming.R.layout.raw_scorecard, battingList, this);
                this.rvBatting.setAdapter(this.battingAdapter);
            }
            if (bowling != null) {
                for (int i = 0; i < bowling.length(); i++) {
                    try {
                        JSONObject bowler = bowling.getJSONObject(i);
                        InningsData inningsData = new InningsData();
                        inningsData.setPlayerId(bowler.optInt("player_id"));
                        inningsData.setName(bowler.optString("name"));
                        inningsData.setRuns(bowler.optInt("runs"));
                        // A missing "wickets" key reads as 0.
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
            this.tvOversHeader.setText(AppUtils.isTheHundred(this.matchType) ? "B" : "O");
            if (bowlingList.size() > 0) {
                this.bowlingAdapter = new BowlingAdapter(com.norvirex.streaming.R.layout.raw_scorecard_bowling, bowlingList, this, this.matchType);
                this.rvBowling.setAdapter(this.bowlingAdapter);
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
            if (fallOfWicketList.size() > 0) {
                this.fallOfWicketAdapter = new FallOfWicketAdapter(com.norvirex.streaming.R.layout.raw_fall_of_wickets, fallOfWicketList, this);
                this.rvFallOfWickets.setAdapter(this.fallOfWicketAdapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void setTickerData(String message) {
        try {
            // Visibility is switched before parsing. The ticker therefore shows and the summary
            // hides even when "data" is missing and parsing throws.
            this.layTicker.setVisibility(View.VISIBLE);
            this.layMatchSummary.setVisibility(View.GONE);
            AppLogger.log("Live Video Stream");
            JSONObject jsonObject = new JSONObject(message).getJSONObject("data");
            AppLogger.log("Ticker data " + jsonObject);
            // The second argument is passed as true on every ticker update.
            updateScoreboard(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
