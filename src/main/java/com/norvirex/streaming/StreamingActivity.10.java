package com.norvirex.streaming;

import attrs.OverlayAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.LinearLayout;
import app.base.BaseActivity;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.norvirex.streaming.android.view.TextView;
import com.norvirex.streaming.model.FacebookPage;
import com.norvirex.streaming.model.OverlayItem;
import com.norvirex.streaming.model.SponsorModel;
import rtmp.RtmpConnectionListener;
import support.StreamHelper;
import app.ui.AppUtils;
import java.util.ArrayList;

import app.logging.AppLogger;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Retrofit;

public class StreamingActivity extends BaseActivity implements
        RtmpConnectionListener, SurfaceHolder.Callback, View.OnTouchListener,
        Thread.UncaughtExceptionHandler {

    public TransferUtility transferUtility;
    public boolean batteryLowAlerted;
    public boolean isRecording;
    public StreamHelper streamHelper;
    public Retrofit retrofit;
    public TextView infoLabel;
    public int selectedOverlayPosition;
    public TextView tvInningText;
    public TextView tvInningDesc;
    public String host;
    public TextView liveText;
    public LinearLayout tickerLayout;
    public LinearLayout layOverlay;
    public OverlayAdapter overlayAdapter;
    public TextView overlayScoreText;
    public TextView eventText;
    public FacebookPage facebookPage;
    public Handler handler = new Handler();
    public Handler overlayHandler = new Handler();
    public String currentEventType = "";
    public int sponsorIndex = 0;
    public ArrayList<SponsorModel> sponsors = new ArrayList<>();
    public ArrayList<OverlayItem> overlayItems = new ArrayList<>();
    public int countSyncStartedStreaming = 0;

    // Draws the overlay layout and, after the given delay, the ticker layout (or the sponsor view during an inning break).
    public final void captureAfterDelay(final int resumeTime) {
        // The overlay is captured only when there is score text and the overlay has been laid out,
        // since a bitmap cannot be created with zero height.
        if (!AppUtils.isBlank(overlayScoreText.getText().toString()) && layOverlay.getHeight() >= 1) {
            // The overlay is drawn 500 ms after the call and the ticker resumeTime ms after that,
            // so with resumeTime 2000 the ticker is captured about 2.5 s after the call.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLogger.log("resumeTime " + resumeTime);
                    Bitmap b = Bitmap.createBitmap(layOverlay.getWidth(), layOverlay.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(b);
                    layOverlay.draw(c);

                    applyBitmapToView(StreamingActivity.this, b, layOverlay);


                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The ticker is shown except during an inning break with a positive
                            // sponsorIndex, and pending sponsor rotation is cancelled first so it
                            // cannot replace the ticker.
                            if (!currentEventType.equalsIgnoreCase("INNING-BREAK") || sponsorIndex <= 0) {
                                if (overlayHandler != null) {
                                    overlayHandler.removeCallbacks(sponsorRotator);
                                }

                                Bitmap b1 = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas c1 = new Canvas(b1);
                                tickerLayout.draw(c1);
                                applyLogoBitmap(StreamingActivity.this, b1);
                            } else {
                                // With no sponsors loaded, only the flag is set; otherwise the
                                // timed state starts at the current sponsorIndex.
                                if (sponsors.size() == 0) {
                                    applyBooleanFlag(StreamingActivity.this, true);
                                } else
                                    applyTimedState(StreamingActivity.this, sponsorIndex, true, 0);
                            }
                        }
                    }, resumeTime);
                }
            }, 500);
            return;
        }

        // When the overlay is not ready, only the ticker is captured, and at once rather than
        // after a delay.
        Bitmap b1 = Bitmap.createBitmap(tickerLayout.getWidth(), tickerLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c1 = new Canvas(b1);
        tickerLayout.draw(c1);
        applyOverlayFilter(b1);
    }

    public class BatteryLevelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a "level" extra reads as 0, so it counts as low.
            int level = intent.getIntExtra("level", 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            // Each alert fires at most once, and only while not charging or full; isRecording
            // serves as the flag for the 15% alert.
            if (!batteryLowAlerted && !isCharging && level <= 20) {
                batteryLowAlerted = true;
                applyStringValue(StreamingActivity.this, "batteryLow");
                // Returning means a battery already at 12% raises only the 20% alert now, and the
                // 15% alert waits for the next broadcast.
                return;
            }

            if (!isRecording && !isCharging && level <= 15) {
                isRecording = true;
                applyStringValue(StreamingActivity.this, "batteryLow");
            }
        }
    }

    public class TopicMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String topic = intent.getStringExtra("extra_topic");
            final String message = intent.getStringExtra("extra_mqtt_msg");

            AppLogger.log("Topic " + topic + " msg " + message);

            if (topic.startsWith("lastsync_android-" + getSponsorPosition(StreamingActivity.this))) {
                AppLogger.log("topicLastSyncAndroid msg " + message);

                incrementRetryAttempt(StreamingActivity.this);

                // After the increment, a value of 2 or more stops score updates and switches to
                // the live state.
                if (getSelectedOverlay(StreamingActivity.this) >= 2) {
                    NorviRexStreaming.getInstance().unsubscribeScores();
                    setLiveState(StreamingActivity.this, true);
                }
            } else if (topic.startsWith("tickerscore-" + getSponsorPosition(StreamingActivity.this))) {
                // A ticker message resets the selected overlay to 0 before the event is handled.
                setSelectedOverlay(StreamingActivity.this, 0);
                handleEventTick(StreamingActivity.this, message);
            } else if (topic.startsWith("fullscore-" + getSponsorPosition(StreamingActivity.this))) {
                try {
                    JSONObject objScore = new JSONObject(message);
                    JSONObject joScoreData = objScore.getJSONObject("data");
                    handleXResult(StreamingActivity.this, joScoreData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Topics matching no prefix are ignored, and match video messages are applied
                // after 3 seconds.
                if (topic.startsWith(NorviRexStreaming.getInstance().matchVideoTopicPrefix)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            applyTextUpdate(StreamingActivity.this, message);
                        }
                    }, 3000);
                }
            }
        }
    }
}
