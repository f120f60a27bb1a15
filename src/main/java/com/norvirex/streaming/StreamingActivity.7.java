package com.norvirex.streaming;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import com.norvirex.streaming.android.view.TextView;
import com.norvirex.streaming.model.Player;
import com.norvirex.streaming.util.MatchInning;

import app.attrs.AppConstants;
import app.ui.AppUtils;
import app.ui.PrefsManager;

import java.io.ByteArrayOutputStream;

import app.logging.AppLogger;
import org.json.JSONObject;

import x9.f_2;

/**
 * Streaming screen. Besides being an activity, it acts as the surface callback, touch listener and
 * uncaught-exception handler for itself, so those callbacks all arrive on this one object.
 */
public class StreamingActivity extends e.b_2 implements oa.d_2, SurfaceHolder.Callback, View.OnTouchListener, Thread.UncaughtExceptionHandler {

    public ta.a_2 gpuImageView;
    public LinearLayout layLoading;
    public LinearLayout controlsLayout;
    public Dialog progressDialog;


    public String streamId;
    public String ballVideoId;
    public String resolution;
    public TextView infoLabel;
    public TextView liveIndicatorText;
    public String lastInningScore;
    public Handler mainHandler = new Handler();
    public String matchType = "";

    public HorizontalScrollView inningScroll;
    public TextView tvScore;
    public TextView tvTitle;

    public Handler reconnectHandler = new Handler();
    public Handler retryHandler = new Handler();
    public Handler heartbeatHandler = new Handler();
    public Handler bufferHandler = new Handler();

    public boolean isLive = false;

    public TextView runRateText;
    public TextView bowlingExtrasText;

    /**
     * These defaults hold only until applyVideoFormat runs. The initial bitrate is 1200 * 1024 =
     * 1,228,800 bps, while the 720p branch there sets 1500 * 1024.
     */
    public int videoWidth = 1280;
    public int videoHeight = 720;
    public int videoBitrate = 1200 * 1024;
    public LinearLayout layOverlay;
    public TopicMessageReceiver connectionReceiver;
    public TextView bowlerFigures;
    @BindView(R.id.viewPlayerOfTheMatch)
    View viewPlayerOfTheMatch;

    /**
     * Fills the player-of-the-match card. The header and photo are always set, but the stat lines
     * are filled only when getType() is 1.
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

        // The pro tag is shown only when the flag is exactly 1.
        ivProTag.setVisibility(pom.getIsPlayerPro() == 1 ? View.VISIBLE : View.GONE);
        AppUtils.loadImage(this,pom.getPhoto(), ivPlayer,true,true,-1,false,null, "sq", "user_profile/");

        // Title and team come from the first score info that is not null, checked in this order:
        // batting first, bowling first, batting second, bowling second. If all four are null, the
        // previous text stays.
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
        if (pom.getType() == 1) {
            tvRunWicketStatus.setVisibility(View.GONE);
            tvTeamRunOrWicket.setVisibility(View.GONE);

            // Without a first batting entry, the batting line and divider are hidden. The bowling
            // line is then the only stat shown.
            if (pom.getScoreInfoBat1st() == null) {
                ivDivider.setVisibility(View.GONE);
                txtBatting.setVisibility(View.GONE);

                if (pom.getScoreInfoBowl1st() != null && pom.getScoreInfoBowl1st().getBowlOver() != null) {
                    txtBowling.setVisibility(View.VISIBLE);
                    // Each stat is separated by four non-breaking spaces inside a coloured font
                    // tag. When there is a second innings, its line is appended after a <br/>.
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
                tvTeamRunOrWicket.setText(pom.getScoreInfoBat1st().getOnlyRuns());
                txtBatting.setVisibility(View.VISIBLE);
                String side1 = pom.getScoreInfoBat1st().getBatRun() + "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBat1st().getBatFour() + "" +
                         "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBat1st().getBatSix() +
                         "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBat1st().getStrikeRate();
                // The second batting line requires a non-null four count. The bowling lines are
                // gated on the over count instead.
                if (pom.getScoreInfoBat2nd() != null && pom.getScoreInfoBat2nd().getBatFour() != null) {
                    String side2 = pom.getScoreInfoBat2nd().getBatRun() + "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBat2nd().getBatFour() + "" +
                             "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBat2nd().getBatSix() +
                             "<font color='#BA4234'>&#160&#160&#160&#160</font>" + pom.getScoreInfoBat2nd().getStrikeRate();
                    txtBatting.setText(Html.fromHtml(side1 + "<br/>" + side2));

                } else {
                    txtBatting.setText(Html.fromHtml(side1));
                }

                // Bowling is filled the same way as in the branch above, but here it sits
                // alongside the batting line.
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
     * Maps the resolution label to frame size and bitrate. A null or empty label is stored back as
     * "720p", so later reads of resolution see that value. Matching ignores case.
     */
    public final void applyVideoFormat() {
        AppLogger.log("format  "+resolution);
        if (AppUtils.isBlank(resolution))
            resolution = "720p";

        if (resolution.equalsIgnoreCase("480p")) {
            videoWidth = 720;
            videoHeight = 480;
            // 500 * 1024 = 512,000 bps. The other branches scale the same way, for example 3000 *
            // 1024 = 3,072,000.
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
     * Shows the overlay bitmap through a GPU filter, sized relative to the screen and pinned to
     * the top.
     */
    public final void  applyBitmapFilter(Bitmap bitmap, View mOverlayLayout) {

        // The bitmap goes through a JPEG encode at quality 30 and a decode, so the filter gets a
        // lossy, recompressed copy rather than the caller's bitmap.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bos);
        byte[] array = bos.toByteArray();
        Bitmap bitmapnew = BitmapFactory.decodeByteArray(array, 0, array.length);

        u9.c_2 bmpFilter = new u9.c_2();
        gpuImageView.l().setFilter(bmpFilter);
        bmpFilter.w(bitmapnew);

        // Width and height are each computed as the overlay's size against the full display size
        // in pixels. The overlay view must already be laid out, otherwise both sizes read as 0.
        DisplayMetrics metrics = getResources()
                .getDisplayMetrics();
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;
        bmpFilter.v(
                computePercent(displayWidth, mOverlayLayout.getWidth()),
                computeProgressPercent(displayHeight, mOverlayLayout.getHeight()));
        bmpFilter.u(f_2.TOP);
    }

    @Override
    public void o() {
        // The toast and status change are posted to the UI thread, so they run there whichever
        // thread calls this.
        runOnUiThread(() -> {
            Toast.makeText(StreamingActivity.this, "Connection Successful", Toast.LENGTH_SHORT).show();
            StreamingActivity.applyStatusEvent(StreamingActivity.this, "RESUMED");
        });
    }


    /**
     * Fills the title, score and over or ball label for one innings. lastInningScore is updated
     * only when isFollowOn is false.
     */
    public final void updateInningViews(JSONObject inningsObjectFirst, MatchInning first, boolean isFollowOn) {
        tvTitle.setText(inningsObjectFirst.optString("name"));
        String score = first.getScore();
        if (!AppUtils.isBlank(score)) {
            // A score containing "&" is passed through formatScore. Any other non-empty score is
            // shown as it is.
            if (score.contains("&"))
                tvScore.setText(AppUtils.colorizeAfterAmpersand(score));
            else
                tvScore.setText(score);
        }

        // A score of "Yet To Bat" in any case clears the label.
        if(score.equalsIgnoreCase("Yet To Bat"))
            infoLabel.setText("");
        else if (AppUtils.isTheHundred(matchType)) {
            if (!AppUtils.isBlank(first.getBall())) {
                infoLabel.setText(first.getBall());
                if (!isFollowOn)
                    lastInningScore = first.getBall();
            } else
                infoLabel.setText("");
        } else {
            if (!AppUtils.isBlank(first.getOver())) {
                infoLabel.setText(first.getOver());
                if (!isFollowOn)
                    lastInningScore = first.getOver();
            } else {
                infoLabel.setText("");
            }
        }

    }



    /**
     * Leaving the screen always asks for confirmation first. Only the positive button stops the
     * scheduled work.
     */
    @Override
    public void onBackPressed() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        // Every pending runnable is removed before ending, so none of them fires
                        // after the screen finishes.
                        if (reconnectHandler != null)
                            reconnectHandler.removeCallbacks(StreamingActivity.getOverlayRunnable(StreamingActivity.this));
                        if (retryHandler != null)
                            retryHandler.removeCallbacks(StreamingActivity.getStatusRunnable(StreamingActivity.this));
                        if (mainHandler != null)
                            mainHandler.removeCallbacks(StreamingActivity.getOverlayRunnableAlt(StreamingActivity.this));
                        if (bufferHandler != null)
                            bufferHandler.removeCallbacks(StreamingActivity.getScoreChecker(StreamingActivity.this));
                        if (heartbeatHandler != null)
                            heartbeatHandler.removeCallbacks(StreamingActivity.getGoLiveCheckRunnable(StreamingActivity.this));
                        isLive = true;
                        StreamingActivity.setMatchEnded(StreamingActivity.this, true);
                        // This compares against the localized live label, so it depends on the
                        // indicator showing exactly that string once the stream has gone live.
                        if (!liveIndicatorText.getText().toString().equals(getString(R.string.tab_live))) {
                            StreamingActivity.handleExitEvent(StreamingActivity.this, "BACK_WITHOUT_GO_LIVE");
                        } else if (StreamingActivity.getStreamController(StreamingActivity.this).r()) {
                            StreamingActivity.applyLiveTransition(StreamingActivity.this, true, true, null);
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
        // Channel number 2 in the preferences selects the end-stream wording. Every other value,
        // including an unset one, gets the go-back wording. Both dialogs share the same listener.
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

}
