package com.norvirex.streaming;

import app.attrs.AppConstants;
import attrs.OverlayAdapter;
import attrs.PartnershipAdapter;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.AppUtils;
import app.ui.BallData;
import app.ui.PrefsManager;
import butterknife.BindView;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.norvirex.streaming.android.view.TextView;
import com.norvirex.streaming.model.OverlayItem;
import com.norvirex.streaming.model.PartnershipModel;
import com.norvirex.streaming.model.SponsorModel;
import com.norvirex.streaming.util.MatchInning;
import com.google.gson.Gson;

import app.logging.AppLogger;
import overlay.OverlayManager;
import pusher.PusherManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import x9.f_2;

public class StreamingActivity extends e.b_2 implements oa.d_2, SurfaceHolder.Callback, View.OnTouchListener, Thread.UncaughtExceptionHandler {

    public String lastEventType = "", lastBallStatus = "", currentEventType = "";
    public int sponsorIndex = 0;
    public int groundId = 0;
    public ArrayList<SponsorModel> sponsors = new ArrayList<>();
    @BindView(R.id.ivBoundary)
    ImageView ivBoundary;
    @BindView(R.id.layBoundary)
    LinearLayout layBoundary;
    @BindView(R.id.layPartnership)
    LinearLayout layPartnership;
    @BindView(R.id.recyclerPartnership)
    RecyclerView recyclerPartnership;
    @BindView(R.id.tvTeamNamePartnership)
    TextView tvTeamNamePartnership;
    @BindView(R.id.tvScorePartnership)
    TextView tvScorePartnership;
    @BindView(R.id.tvInningPartnership)
    TextView tvInningPartnership;
    @BindView(R.id.tvOversPartnership)
    TextView tvOversPartnership;
    @BindView(R.id.tvOversPartnershipLabel)
    TextView tvOversPartnershipLabel;
    @BindView(R.id.tvExtrasPartnership)
    TextView tvExtrasPartnership;

    @BindView(R.id.recyclerViewOverlayOptions)
    RecyclerView recyclerViewOverlayOptions;
    @BindView(R.id.tvPower)
    TextView tvPower;
    @BindView(R.id.tvImpact)
    TextView tvImpact;
    @BindView(R.id.tvVelocity)
    TextView tvVelocity;

    @BindView(R.id.tvTwist)
    TextView tvTwist;
    public int currentRuns;
    public PusherManager pusherManager;
    public boolean isOfficialFlag;
    public Handler captureHandler;
    public TransferUtility transferUtility;
    public AmazonS3 s3Client;
    public OverlayManager eventTracker = new OverlayManager();
    public LinearLayout layOverlay;
    public ta.a_2 gpuImageView;
    public Dialog progressDialog;

    public TextView teamNameText, teamScoreText, teamOversText, strikerText, nonStrikerText, bowlerText;
    public TextView currentRunRateText, requiredRunRateText, inningNameText, thisOverText, tvPlayerName;
    public TextView inningBreakTeamScoreText, inningBreakOverText, inningBreakRequiredText;

    public ArrayList<OverlayItem> overlayItems = new ArrayList<>();
    public OverlayAdapter overlayOptionsAdapter;
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            runOverlayUpdate(StreamingActivity.this);
        }
    };
    public LinearLayout inningBreakTickerLayout, tickerLayout, layMatchDetails, layMatch;
    public HorizontalScrollView inningScroll;
    public String lastOver, lastBatsmanId = "";
    public String matchType = "";
    public int bitrateKbps;
    public int isOfficial = 1;
    public int matchId;
    public String sessionId = String.valueOf(System.currentTimeMillis()), teamAKey = "teamA", teamBKey = "teamB";

    public final void sendEvent(String eventName) {
        // The scorer alert payload is a single-key object of the form {"event": eventName}.
        JSONObject obj = new JSONObject();
        try {
            obj.put("event", eventName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NorviRexStreaming.getInstance().publishScorerAlert(obj.toString());
    }


    @Override
    public void a(String message) {

    }

    /**
     * Initialize AWS S3 Client.
     */
    public void initS3Client(AWSCredentials awsCredentials) {
        s3Client = new AmazonS3Client(awsCredentials);
        s3Client.setRegion(Region.getRegion(AppConstants.region));
        initTransferUtility();
    }

    @Override
    public void b() {
        // Toasts must be shown from the UI thread, so this auth-success callback posts to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(StreamingActivity.this, "Auth success", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final void applyBitmapFilter(Bitmap layoutBitmap) {


        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        // JPEG keeps no alpha channel, so the decoded bitmap is fully opaque. Quality 30 trades
        // detail for size.
        layoutBitmap.compress(Bitmap.CompressFormat.JPEG, 30, outstr);
        byte[] byteArray = outstr.toByteArray();
        Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

        // The source bitmap is recycled here, so callers must not use it after this call.
        layoutBitmap.recycle();


        u9.c_2 imageFilter = new u9.c_2();
        gpuImageView.l().setFilter(imageFilter);

        imageFilter.w(bmp);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        float percentage = computePercent(metrics.widthPixels, metrics.heightPixels);

        imageFilter.v(percentage, 100);
        imageFilter.u(f_2.TOP);

        System.gc();

    }

    public final void showBoundaryAnimation(BallData ballData) {
        // Handler() binds to the calling thread's Looper, and every step touches views, so this
        // must be called on the UI thread. The panel appears 2 s after the call, is captured 2.5 s
        // after, and is hidden 9 s after.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                layBoundary.setVisibility(View.VISIBLE);

                // Any boundary that is not 4 runs or 4 extra runs gets the six graphic.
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
                        // createBitmap throws if the width or height is 0. The 500 ms delay after
                        // making the panel visible gives layout time to size it.
                        Bitmap imageBitmap = Bitmap.createBitmap(layBoundary.getWidth(),
                                layBoundary.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(imageBitmap);
                        layBoundary.draw(canvas);
                        applyBitmapToView(StreamingActivity.this, imageBitmap, layBoundary);
                    }
                }, 500);

                //hide it after 7 secs
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layBoundary.setVisibility(View.GONE);

                        refreshStreamState(StreamingActivity.this);
                    }
                }, 7000);
            }
        }, 2000);
    }

    public final void processLatestOver(JSONArray arr, int isUndo) {
        if (arr != null && arr.length() > 0) {
            BallData ballData = null;
            try {
                // Only the first ball of the first over entry is used. A null or empty array does
                // nothing, and JSON errors are logged and dropped.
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
        TransferObserver observer = transferUtility.h(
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
            u9.b_2 filter = new u9.b_2();
            InputStream is = getResources().openRawResource(animRawId);
            filter.w(is);

            // Each call installs a new filter on the GPU view and also records it in eventTracker.
            // The percentages size the animation, which is centered.
            gpuImageView.l().setFilter(filter);
            filter.v(widthPercentage, heightPercentage);
            filter.u(f_2.CENTER);
            eventTracker.addFilter(filter);
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handle ball event and trigger the corresponding animation.
     */
    public final void handleBallEvent(BallData ballData, int isUndo) {
        // Undo updates never trigger animations.
        if (isUndo == 1)
            return;

        // A wicket takes precedence: a ball flagged both out and boundary only gets the wicket
        // animation.
        if (ballData.getIsOut() == 1) {

            // The same ball id is not animated twice, so a repeated wicket payload produces no
            // second animation.
            if (lastBatsmanId.equalsIgnoreCase(ballData.getBall()))
                return;

            lastBatsmanId = ballData.getBall();

            AppLogger.log("Strike is  " + ballData.getOutHow());

            // An out-how text containing a strike rate of "SR:0.00" is treated as a duck and gets
            // the duck animation.
            if (ballData.getOutHow().contains("SR:0.00")) {
                showRawAnimation(R.raw.duck_out_new, 18, 31);
            } else {
                showRawAnimation(R.raw.w_without_bg_red, 24, 36);
            }

            scheduleScreenshot();


        } else if (ballData.getBoundary() == 1) {

            // Any boundary that is not 4 runs or 4 extra runs gets the six animation.
            if (ballData.getRun() == 4 || ballData.getExtraRun() == 4) {
                showRawAnimation(R.raw.fours, 54, 40);
            } else {
                showRawAnimation(R.raw.sixs, 54, 40);
            }

            // Without power data only a screenshot is scheduled. With it, the boundary stats panel
            // is shown instead.
            if (AppUtils.isBlank(ballData.getPower())) {
                scheduleScreenshot();
            } else {
                showBoundaryAnimation(ballData);
            }
        }
    }

    public final void updateScoreboard(JSONObject mJsonObjMatch, boolean isMatchResultUpdate) {
        try {
            layMatch.setVisibility(View.VISIBLE);
            layMatchDetails.setVisibility(View.GONE);
            int current_inning = mJsonObjMatch.optInt("current_inning");
            final int isUndo = mJsonObjMatch.optInt("is_undo");
            int matchInning = mJsonObjMatch.optInt("match_inning");

            // sponsorIndex is set to the tournament id from the payload.
            sponsorIndex = mJsonObjMatch.optInt("tournament_id");
            groundId = mJsonObjMatch.optInt("ground_id");
            JSONObject matchSummary = mJsonObjMatch.optJSONObject("match_summary");
            int totalMatchOvers = mJsonObjMatch.optInt("overs");
            matchType = mJsonObjMatch.optString("match_type");

            // A given event type is reported only once. A repeat of the same match_event_type
            // clears currentEventType, so the inning-break branches below fire once per change,
            // not on every update.
            if (!lastEventType.equalsIgnoreCase(mJsonObjMatch.optString("match_event_type"))) {
                currentEventType = mJsonObjMatch.optString("match_event_type");
                lastEventType = currentEventType;
            } else {
                currentEventType = "";
            }

            // A non-blank match_result marks the match as finished for the branches below.
            lastBallStatus = mJsonObjMatch.optString("match_result");

            JSONObject mJsonObjTeamA = mJsonObjMatch.optJSONObject("team_a");
            JSONObject mJsonObjTeamB = mJsonObjMatch.optJSONObject("team_b");


            ArrayList<MatchInning> matchInningTeamA = new ArrayList<>();
            ArrayList<MatchInning> matchInningTeamB = new ArrayList<>();
            // team_a and team_b must both be present. optJSONObject returns null for a missing
            // key, and the next call would then throw NullPointerException, which the
            // JSONException catch does not handle.
            JSONArray jInningsTeamA = mJsonObjTeamA.optJSONArray("innings");
            JSONArray jInningsTeamB = mJsonObjTeamB.optJSONArray("innings");

            // teamAKey and teamBKey are replaced with the team names on every update.
            teamAKey=mJsonObjTeamA.optString("name");
            teamBKey=mJsonObjTeamB.optString("name");

            // sessionId becomes the match start time reformatted from ISO-style local time to
            // "dd-MMM-yy hh:mm aa".
            sessionId=AppUtils.convertDateFormat(mJsonObjMatch.optString("start_datetime"),"yyyy-MM-dd'T'HH:mm:ss","dd-MMM-yy hh:mm aa");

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

            // The team B loop runs after the team A loop, so if both teams have an inning numbered
            // current_inning, team B wins. liveInningA is the batting side's live inning and
            // liveInningB is the other team's first inning, so the other team must have at least
            // one inning or get(0) throws.
            for (int i = 0; i < matchInningTeamA.size(); i++) {
                if (matchInningTeamA.get(i).getInning() == current_inning) {
                    liveInningA = matchInningTeamA.get(i);
                    liveInningB = matchInningTeamB.get(0);

                    battingTeam = mJsonObjTeamA;
                    bowlingTeam = mJsonObjTeamB;
                    updateInningViews(mJsonObjTeamA, matchInningTeamA.get(i), isMatchResultUpdate);
                    break;
                }
            }

            for (int i = 0; i < matchInningTeamB.size(); i++) {
                if (matchInningTeamB.get(i).getInning() == current_inning) {
                    liveInningA = matchInningTeamB.get(i);
                    liveInningB = matchInningTeamA.get(0);
                    battingTeam = mJsonObjTeamB;
                    bowlingTeam = mJsonObjTeamA;

                    updateInningViews(mJsonObjTeamB, matchInningTeamB.get(i), isMatchResultUpdate);
                    break;
                }
            }

            // At least one team must have an inning equal to current_inning. Otherwise liveInningA
            // is still null here.
            currentRuns = liveInningA.getTotalRun();

            if (!TextUtils.isEmpty(liveInningA.getCurrentRunRate())) {
                currentRunRateText.setText("CRR: " + liveInningA.getCurrentRunRate());
            }

            if (matchSummary != null) {
                if (!AppUtils.isBlank(matchSummary.optString("summary").trim())) {
                    String requiredRunRate = matchSummary.optString("rrr");
                    String summary = matchSummary.optString("summary").trim();

                    if (summary.contains("require")) {
                        // Keeps only the text after the first "require". For example, "X require
                        // 50 runs in 30 balls" becomes "Need  50 runs in 30 balls", including the
                        // leading space.
                        summary = "Need " + summary.split("require")[1];
                    }


                    inningNameText.setText(summary);

                    // The required rate is hidden when blank or "0.00". This method only ever
                    // makes the view visible and never hides it again.
                    if (!AppUtils.isBlank(requiredRunRate) && !requiredRunRate.equalsIgnoreCase("0.00")) {
                        requiredRunRateText.setVisibility(View.VISIBLE);
                        requiredRunRateText.setText("RRR: " + requiredRunRate);
                    }
                }


            }

            if (matchInning == 1 && currentEventType.equalsIgnoreCase("INNING-BREAK")) {
                if (battingTeam != null) {
                    if (liveInningA.getInning() == 1) {
                        inningBreakTickerLayout.setVisibility(View.VISIBLE);
                        inningBreakTeamScoreText.setText(battingTeam.optString("name") + " " + liveInningA.getScore());
                        inningBreakOverText.setText(liveInningA.getOversPlayed());
                        int requiredRun = liveInningA.getTotalRun() + 1;

                        // The target is the first-innings total plus one, spread over the full
                        // match overs. For example, 159 runs in a 20-over match gives a target of
                        // 160 at 160 / 20 = 8, shown as "8", while 161 gives "8.05". The "##.##"
                        // pattern drops trailing zeros. The comma replace handles locales that use
                        // a comma as the decimal separator. With 0 overs the float division yields
                        // Infinity rather than throwing.
                        String crr = new DecimalFormat("##.##").format(requiredRun / (float) totalMatchOvers).replace(",", ".");

                        String requiredRunToWin = bowlingTeam.optString("name") + " need " + requiredRun + " in " + totalMatchOvers + " overs (RR " + crr + ")";
                        inningBreakRequiredText.setText(requiredRunToWin);
                    }
                }
            }

            // This reads the raw event type, not the de-duplicated currentEventType, so the label
            // is reapplied on every update during a first-inning break.
            if (current_inning == 1 && mJsonObjMatch.optString("match_event_type").equalsIgnoreCase("INNING-BREAK")) {
                inningNameText.setText("INNING-BREAK");
            }

            if (mJsonObjMatch.optJSONObject("batsmen") != null) {
                JSONObject batsmen = mJsonObjMatch.optJSONObject("batsmen");
                // A length over 2 skips an empty "{}" object, so an empty striker entry leaves the
                // previous batsman on screen.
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

                // Scrolls to the right end so the latest balls of the over stay in view.
                inningScroll.fullScroll(View.FOCUS_RIGHT);
            }

            // Expects the displayed over in "over.ball" form. A text such as "12.0" with lastOver
            // "11" marks a completed over.
            String currentOverWithBalls = tvPlayerName.getText().toString();

            AppLogger.log("eventType " + currentEventType);
            if (!AppUtils.isBlank(lastBallStatus)) {

                // Branch order matters. A match result takes priority over an inning break, which
                // takes priority over a completed over. Only the final branch feeds per-ball
                // commentary and animations.
                if (isOfficial == 0) {
                    endLiveStreamByJson();
                    return;
                }

                // 7500 * 6 = 45000 ms.
                captureLayoutAfterDelay(7500 * 6);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap imageBitmap = Bitmap.createBitmap(tickerLayout.getWidth(),
                                tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(imageBitmap);
                        tickerLayout.draw(canvas);
                        applyLogoBitmap(StreamingActivity.this, imageBitmap);

                    }
                }, 500);

            } else if (currentEventType.equalsIgnoreCase("INNING-BREAK")) {

                // An unofficial stream ends at an inning break only when bitrateKbps is 1 and this
                // is a match-result update.
                if (isOfficial == 0 && bitrateKbps == 1 && isMatchResultUpdate) {
                    endLiveStreamByJson();
                    return;
                }

                // 7500 * 6 = 45000 ms.
                captureScorecardDelayed(7500 * 6);

            } else if (currentOverWithBalls.contains(".") && currentOverWithBalls.split("\\.")[1].equalsIgnoreCase("0") && !currentOverWithBalls.split("\\.")[0].equalsIgnoreCase(lastOver)) {
                // a new over has just been completed
                lastOver = currentOverWithBalls.split("\\.")[0];

                // 2500 * 8 = 20000 ms. lastOver is updated first, so later updates still showing
                // "12.0" do not capture again.
                captureScorecardDelayed(2500 * 8);

            } else {
                // The 500 ms delay lets the just-updated ticker text lay out and draw before it is
                // copied into a bitmap.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap imageBitmap = Bitmap.createBitmap(tickerLayout.getWidth(),
                                tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(imageBitmap);
                        tickerLayout.draw(canvas);
                        applyLogoBitmap(StreamingActivity.this, imageBitmap);
                    }
                }, 500);

                // Commentary is processed 1500 ms later, after the ticker capture has been posted.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processJsonArray(StreamingActivity.this, mJsonObjMatch.optJSONArray("commentary_with_over_summary"), isUndo);
                    }
                }, 1500);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void captureScoreboard() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap imageBitmap = Bitmap.createBitmap(tickerLayout.getWidth(),
                        tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(imageBitmap);
                tickerLayout.draw(canvas);
                applyLogoBitmap(StreamingActivity.this, imageBitmap);

            }
        }, 500);
    }


    public final void initOverlayOptions() {

        PrefsManager sharedPreference = PrefsManager.open(this, AppConstants.PREFS_NAME);

        // Each overlay's duration comes from its "_second" preference and defaults to 4. Items are
        // appended, so calling this twice duplicates the list.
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
        // The panel is made visible before parsing. If partnership_data or score_data is missing,
        // getJSONArray throws and the panel keeps its earlier contents.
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
            if (partnershipDatas.size() > 0) {
                teamId = partnershipDatas.get(0).getTeamId();
                inning = partnershipDatas.get(0).getInning();
                teamName = partnershipDatas.get(0).getTeamName();

            }

            JSONObject objScoreData = null;
            for (int i = 0; i < mArrScoreData.length(); i++) {
                JSONObject scoreData = mArrScoreData.getJSONObject(i);
                // optInt returns 0 for a missing team_id. With no partnership entries, teamId
                // stays 0 and matches the first score entry that lacks a team_id.
                if (teamId == scoreData.optInt("team_id")) {
                    objScoreData = scoreData;
                    break;
                }
            }

            PartnershipAdapter partnershipAdapter = new PartnershipAdapter(this, partnershipDatas);
            recyclerPartnership.setAdapter(partnershipAdapter);

            if (objScoreData != null) {
                tvExtrasPartnership.setText(String.valueOf(objScoreData.optInt("total_extra")));
                // The Hundred format shows balls played instead of overs.
                tvOversPartnership.setText(String.valueOf(objScoreData.optInt(AppUtils.isTheHundred(matchType) ? "balls_played" : "overs_played")));
                tvOversPartnershipLabel.setText((AppUtils.isTheHundred(matchType) ? getString(R.string.balls) : getString(R.string.overs)));
                tvScorePartnership.setText(objScoreData.optInt("total_run") + "/" + objScoreData.optInt("total_wicket"));
            }
            tvTeamNamePartnership.setText(teamName);


            // Inning values outside 1 to 4 leave the previous inning label unchanged.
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
    public void l() {
        // Toasts and dialog dismissal must run on the UI thread, so this auth-error callback posts
        // to it. The dialog is dismissed only if it is still showing.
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


}
