package com.norvirex.streaming;

import app.attrs.AppConstants;
import app.attrs.PlayerAdapter;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.network.api.ApiClient;
import app.network.api.ApiResponseCallback;
import butterknife.BindView;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.norvirex.streaming.android.view.TextView;
import com.norvirex.streaming.api.response.BaseResponse;
import com.norvirex.streaming.api.response.ErrorResponse;
import com.norvirex.streaming.model.Player;
import com.norvirex.streaming.model.PlayerSection;
import com.norvirex.streaming.model.SponsorModel;
import com.google.gson.JsonObject;
import com.pedro.rtplibrary.view.OpenGlView;

import app.ui.AppUtils;
import app.ui.PrefsManager;
import java.util.ArrayList;

import app.logging.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.base.BaseActivity;
import app.stream.StreamListener;
import app.data.BallStatisticsDbHelper;

/**
 * Overlay cards are built as ordinary views, drawn into ARGB_8888 bitmaps and handed to the stream
 * pipeline. Each card is later replaced by a fresh capture of the ticker.
 */
public class StreamingActivity extends BaseActivity implements StreamListener, SurfaceHolder.Callback, View.OnTouchListener, Thread.UncaughtExceptionHandler {

    public String accessToken;

    public BallStatisticsDbHelper ballSyncManager;

    public String broadcastId;
    public int matchId;

    // ─── UI Views ─────────────────────────────────────────────────────────────
    public OpenGlView glView;
    public LinearLayout infoBar;
    public TextView tvScore;
    public TextView titleText;

    public TextView battingTeamNameText;
    public TextView bowlingTeamNameText;
    public TextView batsman1Text;
    public TextView batsman2Text;
    public TextView bowlerText;
    public TextView runsText;
    public TextView ballsText;
    public TextView infoLabel;

    public TransferUtility transferUtility;
    /**
     * These handlers are created while the activity is being constructed, so they bind to the main
     * looper.
     */
    public Handler overlayHandler = new Handler();
    public Handler heartbeatHandler = new Handler(), bufferHandler = new Handler(), captureHandler;

    // ─── AWS ──────────────────────────────────────────────────────────────────
    public AmazonS3 s3Client;
    // ─── Sponsors ─────────────────────────────────────────────────────────────
    public ImageView bannerImage;
    @BindView
    RecyclerView recyclerViewPlayingXITeamA, recyclerViewPlayingXITeamB;
    public ImageView liveIndicatorIcon;
    public ArrayList<SponsorModel> sponsors=new ArrayList<>();
    public String battingTeamName;
    public LinearLayout tickerLayout;

    public boolean ballInProgress  = false;

    public boolean isScoreStale    = false;
    public boolean isMiniScoreShown = false;
    public int  currentSponsorIndex = 0;

    // ─── Video Quality ────────────────────────────────────────────────────────
    public int videoHeight  = 720;
    /**
     * 1228800 equals 1200 × 1024.
     */
    public int videoBitrate = 1228800;

    // ─── Partnership UI ───────────────────────────────────────────────────────

    @BindView
    TextView tvTeamNamePartnership;

    // ─── Batsman Career UI ────────────────────────────────────────────────────
    @BindView
    LinearLayout layPartnership, layBatsmanCareer, layBowlercareer, layPlayingXI;
    @BindView
    TextView tvBatsmanCareerPlayerName, tvBatsmanCareerPlayerRole, tvBatsmanCareerPlayerMatches, tvBatsmanCareerPlayerInnings,
            tvBatsmanCareerPlayerRuns, tvBatsmanCareerPlayerHighestRuns, tvBatsmanCareerPlayerAverage, tvBatsmanCareerPlayerStrikeRate,
            tvBatsmanCareerPlayerFifties, tvBatsmanCareerPlayerHundreds;
    @BindView
    ImageView imgPlayerProfile, imgPlayerBowler;
    // ─── Bowler Career UI ─────────────────────────────────────────────────────
    @BindView
    TextView tvBowlerCareerPlayerName, tvBowlerCareerPlayerRole, tvBowlerCareerPlayerMatches, tvBowlerCareerPlayerInnings, tvBowlerCareerPlayerWickets, tvBowlerCareerPlayerEconomy,
            tvBowlerCareerPlayerAverage, tvBowlerCareerPlayer3Wickets, tvBowlerCareerPlayerBestBowling;
    // ─── Playing XI UI ────────────────────────────────────────────────────────
    @BindView
    TextView tvPlayingXITournamentName, tvPlayingXITeamAName, tvPlayingXITeamBName;
    // ─── Player of the Match UI ───────────────────────────────────────────────
    @BindView
    View viewPlayerOfTheMatch;
    public int currentPlayerRoleIndex;
    public String  currentPlayerRole       = "";
    public BroadcastReceiver batteryReceiver;
    public Dialog alertDialog;

    // Renders the card into a bitmap for the stream, then restores the ticker after the configured seconds
    public final void captureBowlerCareer() {
        // This reads the same preference key as captureBatsmanCareer, so one setting controls how
        // long both career cards stay up. The default of 4 becomes a 4000 ms delay below.
        int resumeTime = PrefsManager.open(this, AppConstants.PREFS_NAME).getIntOrDefault("key_batting_scorecard_second", 4);
        AppLogger.log("resumeTime " + resumeTime);

        // The layout must already have a non-zero width and height, because Bitmap.createBitmap
        // rejects zero dimensions.
        Bitmap bitmap = Bitmap.createBitmap(layBowlercareer.getWidth(), layBowlercareer.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        layBowlercareer.draw(canvas);
        applyBitmapFilter(bitmap, layBowlercareer);

        // The ticker is redrawn when the delay fires, not now, so it shows whatever the ticker
        // holds at that moment.
        captureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap tickerBitmap = android.graphics.Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(),
                        android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas tickerCanvas = new android.graphics.Canvas(tickerBitmap);

                tickerLayout.draw(tickerCanvas);
                applyLogoBitmap(StreamingActivity.this, tickerBitmap);
            }
        }, resumeTime * 1000);
    }


    /**
     * This mirrors captureBowlerCareer for the batsman card and shares its display-time key.
     */
    public final void captureBatsmanCareer() {
        int resumeTime = PrefsManager.open(this, AppConstants.PREFS_NAME).getIntOrDefault("key_batting_scorecard_second", 4);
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

                applyLogoBitmap(StreamingActivity.this, tickerBitmap);
            }
        }, resumeTime * 1000);
    }

    public final void getMatchHeroes() {

        // Unlike the other requests here, this one shows its error to the user as a toast instead
        // of only logging it.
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
                    // Only a present player_of_the_match object creates the player. When it is
                    // missing, nothing is shown or scheduled.
                    if (pomJson != null && !AppUtils.isBlank(pomJson.toString())) {
                        playerOfTheMatch = new Player(pomJson, "Player of the match", true, 1);
                    }

                    if (playerOfTheMatch != null) {
                        handlePlayerSelected(StreamingActivity.this, playerOfTheMatch);

                        // The ready step is deferred by 500 ms instead of called directly. This
                        // lets the UI thread lay out the views filled by handlePlayerSelected
                        // before anything reads their size.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onPlayerOfTheMatchReady(StreamingActivity.this);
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
     * This builds both Playing XI lists from the squad arrays and then schedules the Playing XI
     * capture.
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
                    JSONArray jsonArray1 = jsonObject.optJSONArray("team_a_squad");
                    JSONArray jsonArray2 = jsonObject.optJSONArray("team_b_squad");

                    ArrayList<Player> teamAPlayers = new ArrayList<>();
                    ArrayList<PlayerSection> teamBBench = new ArrayList<>();
                    ArrayList<Player> teamBPlayers = new ArrayList<>();
                    ArrayList<PlayerSection> teamABench = new ArrayList<>();

                    // A missing squad array leaves that team's list empty, and its adapter then
                    // shows no rows.
                    if (jsonArray1 != null) {
                        for (int i = 0; i < jsonArray1.length(); i++) {
                            Player player = new Player();
                            // getJSONObject throws on an element that is not an object. That
                            // aborts the whole parse, and because the layout is only shown after
                            // both loops, no Playing XI UI is updated at all.
                            player.setSquadData(jsonArray1.getJSONObject(i));
                            // Only players with in-squad flag 1 who are not substitutes go to the
                            // playing list. Everyone else goes to the bench list for that team.
                            if (player.getIsInSquad() == 1 && !player.isSubstitute()) {
                                teamAPlayers.add(player);
                            } else {
                                teamABench.add(new PlayerSection(player));
                            }
                        }
                    }

                    if (jsonArray2 != null) {
                        for (int i = 0; i < jsonArray2.length(); i++) {
                            Player player = new Player();
                            player.setSquadData(jsonArray2.getJSONObject(i));
                            if (player.getIsInSquad() == 1 && !player.isSubstitute()) {
                                teamBPlayers.add(player);
                            } else {
                                teamBBench.add(new PlayerSection(player));
                            }
                        }
                    }

                    // A GONE layout measures to zero size, so the layout must be visible before
                    // the ready step captures it.
                    layPlayingXI.setVisibility(View.VISIBLE);

                    // optString returns an empty string when tournament_name is missing, so a
                    // missing or blank name both fall back to the individual-match label.
                    tvPlayingXITournamentName.setText(!AppUtils.isBlank(jsonObject.optString("tournament_name")) ? jsonObject.optString("tournament_name") : getString(R.string.individual_match));
                    tvPlayingXITeamAName.setText(jsonObject.optString("team_a_name"));
                    tvPlayingXITeamBName.setText(jsonObject.optString("team_b_name"));

// Team A adapter
                    PlayerAdapter teamAAdapter = new PlayerAdapter(R.layout.raw_player_score_overlay_xi, teamAPlayers);
                    recyclerViewPlayingXITeamA.setAdapter(teamAAdapter);

// Team B adapter
                    PlayerAdapter teamBAdapter = new PlayerAdapter(R.layout.raw_player_score_overlay_xi, teamBPlayers);
                    recyclerViewPlayingXITeamB.setAdapter(teamBAdapter);

                    // Deferring by 500 ms gives both RecyclerViews time to bind and lay out their
                    // rows before the ready step.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onPlayingXIReady(StreamingActivity.this);
                        }
                    }, 500L);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public final void showPartnership() {

        // This runs before both branches, so the score overlay is hidden even when only the ticker
        // gets sent.
        hideScoreOverlay();

        // A blank team name means there is no partnership to show. In that case only the current
        // ticker is sent, immediately and without a timed restore.
        if (AppUtils.isBlank(tvTeamNamePartnership.getText().toString())) {
            Bitmap bitmap = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            tickerLayout.draw(canvas);
            applyOverlayFilter(bitmap);
            return;
        }
        // The partnership card has its own display-time key, also defaulting to 4 seconds.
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
                applyLogoBitmap(StreamingActivity.this, tickerBitmap);
            }
        }, resumeTime * 1000);
    }

    public final void capturePlayingXI(){

        hideScoreOverlay();

        // The Playing XI card uses its own display-time key with a 4-second default.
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

                applyLogoBitmap(StreamingActivity.this, tickerBitmap);
            }
        }, resumeTime * 1000);
    }
    public final void capturePlayerOfTheMatch(){
        hideScoreOverlay();
        // Player of the match uses its own display-time key with a 4-second default.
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

                applyLogoBitmap(StreamingActivity.this, tickerBitmap);
            }
        }, resumeTime * 1000);
    }

    /**
     * playerType must not be null, because equalsIgnoreCase is called on it. "BATSMAN" in any
     * letter case fills the batsman card, and every other value fills the bowler card.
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
                    // A response with no JSON object updates nothing and schedules nothing.
                    if (null != resObj) {

                        AppLogger.log("getPlayerCareerData " + resObj);

                        JSONObject profileData = resObj.optJSONObject("profile_data");
                        JSONObject batStatistics = resObj.optJSONObject("statistics");
                        JSONObject bowlStatistics = resObj.optJSONObject("bowl_statistics");

                        // Statistics are applied independently of the profile, so they are filled
                        // even when profile_data is missing.
                        if (playerType.equalsIgnoreCase("BATSMAN")) {

                            if (profileData != null) {

                                // An empty JSON object ("{}") for the profile or for the matching
                                // statistics hides the card. The text fields below are still
                                // filled either way.
                                if (!profileData.toString().equals("{}") && batStatistics != null
                                        && !batStatistics.toString().equals("{}")) {
                                    layBatsmanCareer.setVisibility(View.VISIBLE);
                                } else {
                                    layBatsmanCareer.setVisibility(View.GONE);
                                }

                                tvBatsmanCareerPlayerName.setText(profileData.optString("name"));
                                tvBatsmanCareerPlayerRole.setText(profileData.optString("batting_hand"));

                                // A missing or blank photo URL shows the placeholder instead of
                                // attempting a load.
                                if (AppUtils.isBlank(profileData.optString("profile_photo"))) {
                                    imgPlayerProfile.setImageResource(R.drawable.ic_placeholder_player);
                                } else {
                                    AppUtils.loadImage(StreamingActivity.this, profileData.optString("profile_photo"), imgPlayerProfile, true, true, -1, false, null, "m", "user_profile/");
                                }
                            }

                            if (batStatistics != null) {
                                // The statistic keys must match exactly, including case and
                                // spaces. A missing key shows as an empty field, since optString
                                // returns an empty string.
                                tvBatsmanCareerPlayerMatches.setText(batStatistics.optString("Matches"));
                                tvBatsmanCareerPlayerInnings.setText(batStatistics.optString("Innings"));
                                tvBatsmanCareerPlayerRuns.setText(batStatistics.optString("Runs"));
                                tvBatsmanCareerPlayerHighestRuns.setText(batStatistics.optString("Highest Runs"));
                                tvBatsmanCareerPlayerAverage.setText(batStatistics.optString("Avg"));
                                tvBatsmanCareerPlayerStrikeRate.setText(batStatistics.optString("SR"));
                                tvBatsmanCareerPlayerFifties.setText(batStatistics.optString("50s"));
                                tvBatsmanCareerPlayerHundreds.setText(batStatistics.optString("100s"));

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The activity may start finishing during the 500 ms wait.
                                        // In that case the ready step is skipped.
                                        if (isFinishing()){
                                            return;
                                        }
                                        onBatsmanCareerReady(StreamingActivity.this);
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
                                        // The same finishing check applies to the bowler card.
                                        if (isFinishing()){
                                            return;
                                        }
                                        onBowlerCareerReady(StreamingActivity.this);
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

    /**
     * The scorecard response feeds the partnership card, which is why it is logged under the
     * partnership name.
     */
    public void getScoreCard() {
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
                    handleScoreCardResult(StreamingActivity.this, jsonObject);

                    // The partnership ready step follows the scorecard handling by 500 ms, so the
                    // views filled from the scorecard can lay out first.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onPartnershipReady(StreamingActivity.this);
                        }
                    }, 500L);


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Each call replaces overlayHandler, but callbacks already posted through the previous handler
     * stay queued on the same looper and still run. The sponsors parameter shadows the field of
     * the same name.
     */
    public void showSponsors(ArrayList<SponsorModel> sponsors, SponsorModel nextSponsor) {

        overlayHandler = new Handler();

        // Show next sponsor after interval
        if (sponsors.size() > 1) {
            overlayHandler.postDelayed(sponsorRunnable, 5000L);
        }

        if (nextSponsor != null) {
            // The banner is made visible before loading, because a GONE view has no size to
            // capture.
            if (bannerImage.getVisibility() == View.GONE) {
                bannerImage.setVisibility(View.VISIBLE);
            }

            AppUtils.loadImage(StreamingActivity.this, nextSponsor.getLogo(), bannerImage, false, false, -1, false, null, "", "");

            // The capture happens 500 ms after the load starts, using whatever the banner displays
            // at that time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                            bannerImage.getWidth(), bannerImage.getHeight(),
                            android.graphics.Bitmap.Config.ARGB_8888);

                    android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
                    bannerImage.draw(canvas);

                    applyBitmap(StreamingActivity.this, bitmap);
                }
            }, 500L);
        }
    }

    /**
     * isFromMqtt selects whether a result ends in resubscribing to scores or in scheduling the
     * periodic checker.
     */
    public final void getMiniScore(boolean isFromMqtt) {

        ApiClient.request("get_mini_score", NorviRexStreaming.apiService.getMiniScorecard(broadcastId, accessToken, "" + matchId), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse err, BaseResponse response) {
                if (err != null) {
                    AppLogger.log("err " + err + "  isFromMqtt " + isFromMqtt);

                    // An MQTT-triggered fetch resubscribes to scores whether the request failed or
                    // succeeded, so a failed fetch does not end the subscription.
                    if (isFromMqtt) {
                        NorviRexStreaming.getInstance().subscribeScores();
                    }

                    onMiniScoreFailed(StreamingActivity.this);

                    return;
                }
                JsonObject body = (JsonObject) response.getData();
                AppLogger.log("jsonObject " + body.toString());

                try {
                    JSONObject jsonObject = new JSONObject(body.toString());
                    handleJsonResult(StreamingActivity.this, jsonObject, false);

                    if (isFromMqtt) {
                        NorviRexStreaming.getInstance().subscribeScores();
                    } else {

                        // optInt returns 0 when tournament_id is missing, so that case counts the
                        // same as having no tournament.
                        int tournamentId = jsonObject.optInt("tournament_id");
                        if (tournamentId > 0) {
                            applyBooleanFlag(StreamingActivity.this, false);
                        }

                        // Only the non-MQTT success path schedules the score checker, 600000 ms
                        // (10 minutes) later. The error path and the MQTT path never schedule it.
                        bufferHandler.postDelayed(getScoreChecker(StreamingActivity.this), 600000L);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
