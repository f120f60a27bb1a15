package com.norvirex.streaming;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ZoomControls;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import com.norvirex.streaming.android.view.TextView;
import com.norvirex.streaming.api.response.BaseResponse;
import com.norvirex.streaming.api.response.ErrorResponse;
import com.norvirex.streaming.api.response.GoLiveStreamRequest;
import com.norvirex.streaming.model.FacebookPage;
import com.norvirex.streaming.model.SponsorModel;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.gson.JsonObject;

import adapter.MatchSummaryBattingAdapter;
import adapter.MatchSummaryBowlingAdapter;
import app.ui.AppUtils;
import app.ui.InningsData;
import app.ui.MatchScore;
import app.ui.PrefsManager;
import app.attrs.AppConstants;
import h4.d0_2;
import app.logging.AppLogger;
import app.network.api.ApiClient;
import network.ApiHelper;
import app.network.api.ApiResponseCallback;
import tracking.EventTracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Broadcast screen. It draws layouts into bitmaps for the stream overlays and ends the stream
 * either through the backend or through the Facebook Graph API.
 */
public class StreamingActivity extends e.b_2 implements oa.d_2,
        SurfaceHolder.Callback, View.OnTouchListener, Thread.UncaughtExceptionHandler {
    public TextView tvBatsmanOneName;
    public TextView tvBatsmanTwoName;
    public ImageView bannerImage;
    public ImageView liveIndicatorIcon;
    public ApiHelper apiHelper;
    public Handler captureHandler;
    public LinearLayout layLoading;
    public TextView tvBowlerName;
    public TextView tvBowlerFigures;
    public String broadcastId;
    public int matchId;
    public String accessToken;
    public String accessKey;
    public TopicMessageReceiver connectionReceiver;
    public int transactionId;
    public TextView tvTeamAName;
    public TextView tvTeamBName;
    public TextView tvScore;
    public ZoomControls zoomControls;
    public TextView tvOvers;
    public TextView tvTarget;
    public TextView tvRunRate;
    public TextView tvRequiredRunRate;
    public TextView tvBatsmanOneScore;
    public TextView tvBatsmanTwoScore;
    @BindView(R.id.layMatchPreview)
    LinearLayout layMatchPreview;
    @BindView(R.id.layMatchSummary)
    LinearLayout layMatchSummary;
    @BindView(R.id.layMatchSummaryTeamA)
    LinearLayout layMatchSummaryTeamA;
    @BindView(R.id.layMatchSummaryTeamB)
    LinearLayout layMatchSummaryTeamB;
    public TextView tvLastBalls;
    public TextView tvMatchStatus;
    public TextView tvTournamentName;
    public Dialog alertDialog;
    public LinearLayout layScoreboard;
    public LinearLayout layIntervalOverlay;
    public LinearLayout layBottomBar;
    @BindView(R.id.rvMatchSummaryTeamABatting)
    RecyclerView rvMatchSummaryTeamABatting;
    @BindView(R.id.rvMatchSummaryTeamABowling)
    RecyclerView rvMatchSummaryTeamABowling;
    @BindView(R.id.rvMatchSummaryTeamBBatting)
    RecyclerView rvMatchSummaryTeamBBatting;
    @BindView(R.id.rvMatchSummaryTeamBBowling)
    RecyclerView rvMatchSummaryTeamBBowling;
    public TextView tvSponsorTitle;
    public TextView tvLiveTime;
    public FacebookPage facebookPage;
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
    public Dialog progressDialog;
    public String streamId;
    public ArrayList<SponsorModel> sponsors = new ArrayList<>();
    public boolean matchEnded = false;
    public EventTracker eventTracker = new EventTracker();
    public int refreshCounter = 0;
    public boolean isHdSelected = false;
    public String teamAKey = "teamA";
    public String teamBKey = "teamB";
    /**
     * Creation time in milliseconds as a string, fixed for the life of this instance.
     */
    public String sessionId = String.valueOf(System.currentTimeMillis());
    public int videoWidth = 1280;


    /**
     * Shows the interval overlay after 30 seconds, then restores the scoreboard overlay.
     *
     * @param resumeTime delay in milliseconds before the scoreboard overlay is restored.
     */
    public final void captureLayoutAfterDelay(final int resumeTime) {

        // Bitmap.createBitmap rejects a zero dimension. An overlay that has not been measured yet
        // stops here, before either timer is scheduled.
        if (layIntervalOverlay.getHeight() <= 0) return;

        Handler mHandler = new Handler();
        // The interval overlay is captured 30 * 1000 = 30,000 ms after the call. Its contents are
        // drawn as they are then, not as they were at call time.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppLogger.log("resumeTime " + resumeTime);

                Bitmap layoutBitmap = Bitmap.createBitmap(layIntervalOverlay.getWidth(), layIntervalOverlay.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(layoutBitmap);
                layIntervalOverlay.draw(canvas);

                applyBitmapToView(StreamingActivity.this, layoutBitmap, layIntervalOverlay);

                // Here resumeTime is used directly as milliseconds, unlike the preview and summary
                // captures, which multiply a seconds value by 1000.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The scoreboard is snapshotted only when the delay ends, so the restored
                        // overlay carries the latest score.
                        Bitmap overlayBitmap = Bitmap.createBitmap(layScoreboard.getWidth(), layScoreboard.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas overlayCanvas = new Canvas(overlayBitmap);
                        layScoreboard.draw(overlayCanvas);
                        applyLogoBitmap(StreamingActivity.this, overlayBitmap);

                    }
                }, resumeTime);
            }
        }, 30 * 1000);


    }

    /**
     * Ends the stream on the backend, then closes the screen with extra_is_match_end set.
     */
    public final void endLiveStream() {
        progressDialog = AppUtils.showCustomProgressDialog(this, true);
        // matchId, broadcastId and streamId must already be set; they are sent as they stand.
        GoLiveStreamRequest request = new GoLiveStreamRequest(matchId, broadcastId, streamId);
        ApiClient.request("end_live_stream", NorviRexStreaming.component.completeLiveBroadcast(accessKey, accessToken, request), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse error, BaseResponse response) {
                // Dismissed first so the progress dialog closes on every outcome: error, success
                // and parse failure.
                AppUtils.dismissDialogSafely(progressDialog);
                if (error != null) {
                    AppLogger.log("end_live_stream err " + error);
                    AppUtils.showToast(error.getMessage(), StreamingActivity.this);
                    return;
                }
                AppLogger.log("end_live_stream response " + response);

                try {
                    // The parsed object is discarded. This only checks that data is a JSON object.
                    // Anything else throws JSONException, and the screen stays open with no result
                    // set. The progress dialog is already gone at that point.
                    new JSONObject(response.getData().toString());
                    Intent intent = new Intent();
                    // The extra is set before the branch, so both ways of leaving the screen carry
                    // it.
                    intent.putExtra("extra_is_match_end", true);
                    // When r() returns true, leaving goes through applyLiveTransition with the
                    // same intent. Only the other branch sets matchEnded and finishes here.
                    if (getStreamController(StreamingActivity.this).r()) {
                        applyLiveTransition(StreamingActivity.this, true, true, intent);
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
     * Offers a retry that relaunches this screen with its original intent.
     */
    public final void showRetryDialog() {

        DialogInterface.OnClickListener deleteBallListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts. Any other button or dismissal leaves the screen
                // as it is.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    //clicked retry option
                    dialog.dismiss();
                    // Q() runs only when r() returns true, before the screen is relaunched.
                    if (getStreamController(StreamingActivity.this).r()) {
                        getStreamController(StreamingActivity.this).Q();
                    }
                    // The same intent is started again, so the new instance gets the same extras.
                    // finish() then removes this one.
                    startActivity(getIntent());
                    finish();

                }
            }
        };

        // The empty string is passed as the second button label as it stands.
        alertDialog = AppUtils.showCustomAlertDialog(this, getString(R.string.title_inactiveStream),
                getString(R.string.msg_inactive_stream_try), getString(R.string.retry), "", deleteBallListener, true);

    }

    /**
     * Ends the live video through the Graph API using the page token when a page is selected.
     */
    public final void endFacebookLive() {
        progressDialog = AppUtils.showCustomProgressDialog(this, true);
        GraphRequest request = null;
        try {
            AccessToken currentAccessToken = AccessToken.d();
            // With a selected page, the page's token string is used and the other arguments are
            // copied from the token returned by AccessToken.d(). Without a page, that token is
            // used unchanged.
            request = GraphRequest.C(facebookPage != null ? new AccessToken(facebookPage.getAccessToken(), currentAccessToken.c(), currentAccessToken.n(),
                    currentAccessToken.k(), currentAccessToken.f(), null, null, null, null, null): currentAccessToken, "/" + broadcastId, new JSONObject("{end_live_video:true}"), new GraphRequest.b_2() {
                @Override
                public void b(d0_2 response) {
                    AppUtils.dismissDialogSafely(progressDialog);
                    Intent intent = new Intent();
                    intent.putExtra("extra_is_match_end", true);

                    if (getStreamController(StreamingActivity.this).r()) {
                        applyLiveTransition(StreamingActivity.this, true, true, intent);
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

        request.l();
    }

    /**
     * Shows the match preview frame, then restores the scoreboard after the configured number of
     * seconds.
     */
    public final void captureMatchPreview() {

        hideScoreOverlay();

        // The preference value is in seconds and defaults to 4. That becomes a 4 * 1000 = 4000 ms
        // wait before the scoreboard returns.
        final int resumeTime = PrefsManager.open(this, AppConstants.PREFS_NAME).getIntOrDefault("key_match_preview_second", 4);

        AppLogger.log("resumeTime " + resumeTime);
        // Captured synchronously. layMatchPreview must already be laid out with a non-zero size,
        // or createBitmap throws before anything is posted.
        Bitmap layoutBitmap = Bitmap.createBitmap(layMatchPreview.getWidth(), layMatchPreview.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(layoutBitmap);
        layMatchPreview.draw(canvas);

        applyBitmapFilter(layoutBitmap, layMatchPreview);

        // The restore is posted on the shared captureHandler field rather than a fresh Handler.
        captureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Bitmap overlayBitmap = Bitmap.createBitmap(layScoreboard.getWidth(), layScoreboard.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas overlayCanvas = new Canvas(overlayBitmap);
                layScoreboard.draw(overlayCanvas);
                applyLogoBitmap(StreamingActivity.this, overlayBitmap);

            }
        }, resumeTime * 1000/*millisecond*/);

    }

    /**
     * Ends the stream by transaction and closes the screen with a bare RESULT_OK.
     */
    public final void endLiveStreamByJson() {
        progressDialog = AppUtils.showCustomProgressDialog(this, true);
        JsonObject jsonObjectRequest = new JsonObject();
        // This variant identifies the stream by match_id and transaction_id instead of broadcast
        // and stream ids.
        jsonObjectRequest.addProperty("match_id", matchId);
        jsonObjectRequest.addProperty("transaction_id", transactionId);
        ApiClient.request("end_live_stream", NorviRexStreaming.component.completeMatchLiveStreamingPlan(accessKey, accessToken, jsonObjectRequest),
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
                            // extra_is_match_end. It also finishes without checking r().
                            setResult(RESULT_OK);
                            finish();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Shows the match summary frame, then restores the scoreboard after the configured number of
     * seconds.
     */
    public final void captureMatchSummary() {

        // Seconds, default 4, so the summary frame stays for 4000 ms unless the preference says
        // otherwise.
        final int resumeTime = PrefsManager.open(this, AppConstants.PREFS_NAME).getIntOrDefault("key_batting_scorecard_second", 4);

        AppLogger.log("resumeTime " + resumeTime);
        // Same precondition as the preview: layMatchSummary needs a non-zero measured size at call
        // time.
        Bitmap layoutBitmap = Bitmap.createBitmap(layMatchSummary.getWidth(), layMatchSummary.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(layoutBitmap);
        layMatchSummary.draw(canvas);

        applyBitmapFilter(layoutBitmap, layMatchSummary);

        captureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Bitmap overlayBitmap = Bitmap.createBitmap(layScoreboard.getWidth(), layScoreboard.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas overlayCanvas = new Canvas(overlayBitmap);
                layScoreboard.draw(overlayCanvas);
                applyLogoBitmap(StreamingActivity.this, overlayBitmap);

            }
        }, resumeTime * 1000/*millisecond*/);

    }

    /**
     * Get match summary from server.
     */
    public final void fetchMatchSummary() {
        // This call sends the Android ID in the first argument, where the end-stream calls send
        // accessKey.
        ApiClient.request("getLiveStreamingMatchSummary", NorviRexStreaming.component.getLiveStreamingMatchSummary(AppUtils.getAndroidId(this), accessToken, matchId),
                new ApiResponseCallback() {
                    @Override
                    public void onResult(ErrorResponse error, BaseResponse response) {
                        if (error != null) {
                            AppLogger.log("getLiveStreamingMatchSummary err $err");
                            return;
                        }

                        try {
                            JSONObject jsonObject = response.getJsonObject();
                            // A null body returns before any view is touched, so the previous
                            // summary state is left as it was.
                            if (jsonObject == null) return;

                            AppLogger.log("getLiveStreamingMatchSummary " + jsonObject);

                            // Store the match type before any label is built, because the
                            // BALLS/OVERS choice below reads it back through getActiveEvent.
                            // Moving this line after the team blocks would label every innings
                            // with the previous match type.
                            setActiveEvent(StreamingActivity.this, jsonObject.optString("match_type"));

                            // The summary layout is made visible before parsing. If a
                            // JSONException is thrown later, it stays on screen with whatever
                            // fields were already set.
                            layMatchSummary.setVisibility(View.VISIBLE);
                            tvMatchSummaryTournamentName.setText(jsonObject.optString("tournament_name"));
                            JSONObject matchSummaryObj = jsonObject.optJSONObject("match_summary");
                            if (matchSummaryObj != null) {
                                tvMatchSummaryWonBy.setText(matchSummaryObj.optString("summary"));
                                // The result line is hidden when the summary text is blank rather
                                // than shown empty.
                                tvMatchSummaryWonBy.setVisibility(AppUtils.isBlank(matchSummaryObj.optString("summary")) ? View.GONE : View.VISIBLE);
                            }
                            JSONArray scoreDataArray = jsonObject.optJSONArray("score_data");
                            ArrayList<MatchScore> inningOneBatting = new ArrayList<>();
                            ArrayList<InningsData> inningOneDataBowling = new ArrayList<>();

                            ArrayList<MatchScore> inningTwoBatting = new ArrayList<>();
                            ArrayList<InningsData> inningTwoDataBowling = new ArrayList<>();

                            if (scoreDataArray != null && scoreDataArray.length() > 0) {

                                JSONObject teamAObj = scoreDataArray.optJSONObject(0);
                                if (teamAObj != null) {

                                    tvMatchSummaryTeamAName.setText(teamAObj.optString("team_name"));
                                    // A Hundred match shows balls, any other shows overs. For
                                    // example, "BALLS 100" or "OVERS 20.0", taken as strings
                                    // exactly as the server sent them.
                                    tvMatchSummaryTeamAOver.setText(AppUtils.isTheHundred(getActiveEvent(StreamingActivity.this)) ? "BALLS " + teamAObj.optString("balls_played") : "OVERS " + teamAObj.optString("overs_played"));
                                    // Score reads runs-wickets. For example, total_run 156 and
                                    // total_wicket 7 give "156-7". A missing key contributes an
                                    // empty string.
                                    tvMatchSummaryTeamAScore.setText(teamAObj.optString("total_run") + "-" + teamAObj.optString("total_wicket"));


                                    JSONArray score = teamAObj.optJSONArray("player_score_data");
                                    JSONArray bowlerData = teamAObj.optJSONArray("player_bowl_data");
                                    if (score != null) {
                                        for (int i = 0; i < score.length(); i++) {
                                            // getJSONObject throws when an entry is not an object.
                                            // The batting loop has no inner try, so one bad entry
                                            // ends the whole parse at the outer catch. The bowling
                                            // loop below catches per entry and skips only that
                                            // one.
                                            JSONObject scoreData = score.getJSONObject(i);
                                            MatchScore matchScore = new MatchScore();
                                            matchScore.setWickets(scoreData.optInt("player_id"));
                                            matchScore.setRuns(scoreData.optInt("match_id"));
                                            matchScore.setBalls(scoreData.optInt("team_id"));
                                            matchScore.setTeamName(scoreData.optString("player_name"));
                                            matchScore.setFours(scoreData.optInt("runs"));
                                            matchScore.setSixes(scoreData.optInt("balls"));
                                            // The entry is built before this check, but only
                                            // indices 0, 1 and 2 are ever added. A list of ten
                                            // batters yields three rows.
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

                                                inningsData.setBallsBowled(dataObj.optInt("player_id"));
                                                inningsData.setInningsId(dataObj.optInt("match_id"));
                                                inningsData.setWicketsLost(dataObj.optInt("team_id"));
                                                inningsData.setBattingTeam(dataObj.optString("player_name"));
                                                inningsData.setOversBowled(dataObj.optInt("runs"));
                                                // A missing wickets value becomes 0.
                                                inningsData.setMaxOvers(dataObj.optInt("wickets", 0));
                                                inningsData.setBowlingTeam(dataObj.optString("overs"));
                                                inningsData.setStatus(dataObj.optString("balls"));

                                                // Same cap as batting: at most three bowlers reach
                                                // the adapter. An entry that throws before this
                                                // point is skipped without counting toward the
                                                // three.
                                                if (i > 2)
                                                    break;
                                                inningOneDataBowling.add(inningsData);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                }

                                // Team B is filled only when score_data has a second element.
                                // Otherwise its name, over and score views keep their earlier
                                // text.
                                if (scoreDataArray.length() > 1) {
                                    JSONObject teamBobj = scoreDataArray.optJSONObject(1);

                                    if (teamBobj != null) {

                                        tvMatchSummaryTeamBName.setText(teamBobj.optString("team_name"));
                                        tvMatchSummaryTeamBOver.setText(AppUtils.isTheHundred(getActiveEvent(StreamingActivity.this)) ? "BALLS " + teamBobj.optString("balls_played") : "OVERS " + teamBobj.optString("overs_played"));
                                        tvMatchSummaryTeamBScore.setText(teamBobj.optString("total_run") + "-" + teamBobj.optString("total_wicket"));


                                        JSONArray score = teamBobj.optJSONArray("player_score_data");
                                        JSONArray bowlerData = teamBobj.optJSONArray("player_bowl_data");
                                        if (score != null) {
                                            for (int i = 0; i < score.length(); i++) {
                                                JSONObject scoreData = score.getJSONObject(i);
                                                MatchScore matchScore = new MatchScore();
                                                matchScore.setWickets(scoreData.optInt("player_id"));
                                                matchScore.setRuns(scoreData.optInt("match_id"));
                                                matchScore.setBalls(scoreData.optInt("team_id"));
                                                matchScore.setTeamName(scoreData.optString("player_name"));
                                                matchScore.setFours(scoreData.optInt("runs"));
                                                matchScore.setSixes(scoreData.optInt("balls"));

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

                                                    inningsData.setBallsBowled(dataObj.optInt("player_id"));
                                                    inningsData.setInningsId(dataObj.optInt("match_id"));
                                                    inningsData.setWicketsLost(dataObj.optInt("team_id"));
                                                    inningsData.setBattingTeam(dataObj.optString("player_name"));
                                                    inningsData.setOversBowled(dataObj.optInt("runs"));
                                                    inningsData.setMaxOvers(dataObj.optInt("wickets", 0));
                                                    inningsData.setBowlingTeam(dataObj.optString("overs"));
                                                    inningsData.setStatus(dataObj.optString("balls"));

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

                            // Both team containers are shown unconditionally. Each RecyclerView is
                            // hidden on its own when its list came out empty.
                            layMatchSummaryTeamA.setVisibility(View.VISIBLE);
                            if (inningOneBatting.size() > 0) {

                                rvMatchSummaryTeamABatting.setVisibility(View.VISIBLE);
                                MatchSummaryBattingAdapter adapter = new MatchSummaryBattingAdapter(R.layout.raw_overlay_match_summary, inningOneBatting);
                                rvMatchSummaryTeamABatting.setAdapter(adapter);

                            } else
                                rvMatchSummaryTeamABatting.setVisibility(View.GONE);

                            if (inningTwoDataBowling.size() > 0) {
                                rvMatchSummaryTeamBBowling.setVisibility(View.VISIBLE);
                                MatchSummaryBowlingAdapter adapter = new MatchSummaryBowlingAdapter(R.layout.raw_overlay_match_summary, inningTwoDataBowling, getActiveEvent(StreamingActivity.this));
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
                                MatchSummaryBowlingAdapter adapter = new MatchSummaryBowlingAdapter(R.layout.raw_overlay_match_summary, inningOneDataBowling, getActiveEvent(StreamingActivity.this));
                                rvMatchSummaryTeamABowling.setAdapter(adapter);
                            } else
                                rvMatchSummaryTeamABowling.setVisibility(View.GONE);

                            // The ready callback fires only when score_data had at least one
                            // entry, 500 ms after binding. It is dropped if the activity is
                            // finishing by then.
                            if (scoreDataArray != null && scoreDataArray.length() > 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing()) return;

                                        onMatchSummaryReady(StreamingActivity.this);

                                    }
                                }, 500);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

}
