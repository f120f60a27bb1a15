package com.norvirex.streaming;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.norvirex.streaming.android.view.TextView;
import com.norvirex.streaming.api.response.BaseResponse;
import com.norvirex.streaming.api.response.ErrorResponse;
import com.norvirex.streaming.api.response.GoLiveStreamRequest;
import com.norvirex.streaming.api.response.UpdateYoutubeIdRequest;
import com.norvirex.streaming.model.FacebookPage;
import com.norvirex.streaming.model.SponsorModel;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.gson.JsonObject;

import app.attrs.AppConstants;
import db.BallStatisticsDbHelper;
import app.logging.AppLogger;
import app.network.api.ApiClient;
import app.network.api.ApiResponseCallback;
import app.network.api.YoutubeLiveApi;
import app.ui.AppUtils;
import app.ui.PrefsManager;
import h4.d0_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class StreamingActivity extends e.b_2 implements oa.d_2,
        SurfaceHolder.Callback, View.OnTouchListener, Thread.UncaughtExceptionHandler {
    public static String rtmpUrl = "";
    public ta.a_2 gpuImageView;
    public FacebookPage facebookPage;


    @BindView(R.id.tvPoorConnection)
    TextView tvPoorConnection;
    public YoutubeLiveApi apiService;
    public Retrofit retrofit;
    public Dialog progressDialog;
    public BallStatisticsDbHelper ballSyncManager;
    public TextView tvTitle,tvScore,oversLabelText,liveIndicatorText,runRateText,currentRunRateText,inningBreakOverText,
    batsman1ScoreText,batsman2Text,batsman2ScoreText,bowlingTeamNameText,tvPlayerName,bowlingExtrasText,bowlingOversText,bowlerFigures,bowlerName,infoLabel,thisOverText;
    public LinearLayout layOverlay,controlsLayout;
    public ImageView bannerImage,liveIndicatorIcon;
    public RecyclerView bowlersList;
    public Handler mainHandler = new Handler();
    public Handler reconnectHandler = new Handler();
    public Handler retryHandler = new Handler();
    public String lastOver;

    public int sponsorIndex = 0,groundId = 0;
    public ArrayList<SponsorModel> sponsors = new ArrayList<>();
    public String resolution;

    public File recordingDir;

    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            runOverlayUpdate(StreamingActivity.this);
        }
    };

    public Runnable recordingStopTask = new Runnable() {
        @Override
        public void run() {

            // This runs from a delayed post, so it can fire after finish() was called; the check
            // keeps the overlay refresh from running on a closing screen.
            if (!isFinishing()) {
                refreshOverlayData(StreamingActivity.this);
            }

        }
    };

    public String broadcastId, streamId;

    public String ballVideoId;

    public int isOfficial = 1, currentInning, matchId, transactionId;
    public String streamName, lastBatsmanId = "";

    /**
     * The bitrate is in bits per second: 1200 * 1024 = 1,228,800, used with the 1280x720 frame
     * size when the recorder is prepared in startLocalRecording.
     */
    public int videoWidth = 1280, videoHeight = 720, videoBitrate = 1200*1024;

    public String currentPlayerRole = "";

    public int bitrateKbps;


    public String accessToken;
    public String accessKey;

    /**
     * Fetches S3 upload credentials and stores them in AppConstants. On an error response nothing
     * is stored and setupS3Credentials is not called.
     */
    public final void fetchS3Credentials() {
        ApiClient.request("get_s3_credentials", NorviRexStreaming.component.getVideoUploadDetail(accessKey, accessToken), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse err, BaseResponse response) {
                if (err != null) {
                    AppLogger.log("Error get_s3_credentials" + err.toString());
                } else {
                    AppLogger.log("Success get_s3_credentials");
                    try {
                        JSONObject res = new JSONObject(((JsonObject) response.getData()).toString());

                        // optString returns "" for a missing key, so an incomplete response stores
                        // empty strings rather than throwing.
                        AppConstants.accessKeyId = res.optString("ACCESS_KEY_ID");

                        AppConstants.secretAccessKey = res.optString("SECRET_ACCESS_KEY");

                        AppConstants.bucketName = res.optString("BUCKET_NAME");

                        AppConstants.region = res.optString("REGION");

                        AppConstants.apiVersion = res.optString("API_VERSION");

                        // Called only after all five values are stored, so the setup always sees
                        // one complete set from a single response.
                        setupS3Credentials();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Starts a local MP4 recording, but only when this match has local saving turned on in
     * preferences.
     */
    public final void startLocalRecording() {
        if (!gpuImageView.r()) {

            // The preference is per match: the key carries the match id, e.g.
            // "pref_key_save_in_local-42". When it is absent the default is false and nothing is
            // recorded.
            boolean saveInLocal = PrefsManager.open(this, AppConstants.PREFS_NAME).getBoolean("pref_key_save_in_local-" + matchId, Boolean.FALSE);
            if (saveInLocal) {
                // Produces e.g. "full-video-<millis>-M_ID-42.mp4". The millisecond timestamp keeps
                // repeated recordings of one match from sharing a file name.
                String videoName = ("full-video-" + System.currentTimeMillis() + "-M_ID-" + matchId + ".mp4").replace(" ", "-");

                try {
                    if (!gpuImageView.s()) {
                        // encoders have to be prepared before recording can start
                        if (gpuImageView.u() && gpuImageView.z(videoWidth, videoHeight, videoBitrate)) {
                            gpuImageView.K(recordingDir.getAbsolutePath() + "/" + videoName);
                        } else {
                            Toast.makeText(this, "Error preparing stream, This device cant do it", Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        gpuImageView.K(recordingDir.getAbsolutePath() + "/" + videoName);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    gpuImageView.Q();
                    AppLogger.log("video path 2 " + gpuImageView.o());
                }
            }
        }
    }

    /**
     * The arithmetic is int, so the result is truncated before it becomes a float: 7 of 9 gives
     * 77.0. A total of 0 throws ArithmeticException.
     */
    public final float computePercent(int total, int current) {
        return current * 100 / total;
    }

    /**
     * Stops a running local recording and shows where it was saved; the activity is closed
     * (optionally with a result) once the user confirms, or right away if nothing was recording.
     */
    public final void stopLocalRecording(final boolean finishActivity, final boolean setResultOk, final Intent resultData) {
        // Recording path: the scheduled overlay tasks are removed, and the activity closes only
        // after the user presses OK on the completion dialog.
        if (gpuImageView.r()) {
            gpuImageView.Q();
            String videoPath = gpuImageView.o();
            AppLogger.log("video path 2 " + videoPath);
            // Both pending overlay runnables are cancelled so neither fires after recording has
            // stopped.
            if (reconnectHandler != null) {
                reconnectHandler.removeCallbacks(recordingStopTask);
            }
            if (retryHandler != null) {
                retryHandler.removeCallbacks(refreshRunnable);
            }
            DialogInterface.OnClickListener onOkClicked = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button acts. Any other dismissal leaves the activity open
                    // and sets no result.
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


        ApiClient.request("get_score_card", NorviRexStreaming.component.getScorecard(AppUtils.getAndroidId(this), accessToken, matchId), new MatchDetailCallback(this, performAllOperations));
        
    }

    /**
     * On a completed upload, the row is marked uploaded, a status check runs, and then the local
     * copy is deleted. Errors are only logged, so a failed upload leaves the row unmarked and the
     * file in place.
     */
    public void handleUploadTransfer(final TransferObserver uploadObserver) {
        uploadObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                AppLogger.log("onStateChanged -- id " + id + " state " + state.name());

                // Only COMPLETED is handled. Every other state is only logged.
                if (state.name().equalsIgnoreCase("COMPLETED")) {
                    String key = uploadObserver.e();
                    AppLogger.log("key " + key);
                    // The row is looked up by the second path segment of the S3 key, e.g.
                    // "folder/ball.mp4" gives "ball.mp4". A key with no separator throws
                    // ArrayIndexOutOfBoundsException here.
                    ballSyncManager.markUploaded(key.split(File.separator)[1], getSponsorPosition(StreamingActivity.this));
                    runStatusCheck(StreamingActivity.this);
                    // The local path is read after the row is marked uploaded, so the file is
                    // deleted only once the upload is recorded.
                    String path = ballSyncManager.getLocalPath(key.split(File.separator)[1], getSponsorPosition(StreamingActivity.this));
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

    /**
     * Same int arithmetic as computePercent: 50 of 200 gives 25.0, and a total of 0 throws.
     */
    public final float computeProgressPercent(int total, int current) {
        return ((current * 100) / total);
    }


    /**
     * Reports the broadcast to the server. The outcome is only logged, so a failure is not retried
     * and the stream carries on.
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
        request.addProperty("facebook_url", currentPlayerRole);
        request.addProperty("resolution", resolution);
        AppLogger.log("uploadYoutubeId request " + request);

        ApiClient.request("update_video_upload_url", NorviRexStreaming.component.setMatchFacebookStreamingUrl(accessKey, accessToken, request), new ApiResponseCallback() {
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
     * Polls the Facebook live video by broadcastId. The stream counts as live once the first
     * ingest stream reports a video bitrate above zero; otherwise the check is re-posted on
     * retryHandler.
     */
    public final void checkFacebookStreamStatus() {
        AccessToken token = AccessToken.d();
        if (facebookPage != null) {
            // Builds a page token that keeps the other fields of the current user token. Without a
            // page, the user token is used as is.
            token = new AccessToken(facebookPage.getAccessToken(), token.c(), token.n(),
                    token.k(), token.f(), null, null, null,
                    null, null);

        }
        GraphRequest request = GraphRequest.B(
                token,
                "/" + broadcastId,
                new GraphRequest.b_2() {
                    @Override
                    public void b(d0_2 response) {
                        try {
                            JSONObject res = response.c();
                            AppLogger.log("getStreamStatusFacebook " + res);
                            JSONArray arrStream = res.optJSONArray("ingest_streams");
                            // If there are no ingest streams, nothing is updated and no further
                            // check is posted from this callback.
                            if (arrStream != null && arrStream.length() > 0) {
                                JSONObject streamObj = arrStream.getJSONObject(0);
                                JSONObject streamHealth = streamObj.optJSONObject("stream_health");
                                // optDouble returns NaN for a missing key. NaN > 0 is false, so a
                                // missing bitrate is treated as not live.
                                if (streamHealth != null && streamHealth.optDouble("video_bitrate") > 0) {

                                    // The permalink is stored and announced only while no message
                                    // is pending, so repeated live polls do not notify again.
                                    if (AppUtils.isBlank(getPendingMessage(StreamingActivity.this))) {
                                        setPendingMessage(StreamingActivity.this, res.optString("permalink_url"));
                                        onFacebookUrlReceived(StreamingActivity.this);
                                    }
                                    AppLogger.log(streamHealth);
                                    AppUtils.dismissDialogSafely(progressDialog);
                                    AppLogger.log(streamHealth);
                                    tvPoorConnection.setVisibility(View.GONE);
                                    applyStringValue(StreamingActivity.this,"streamActive");
                                    liveIndicatorText.setText(R.string.tab_live);
                                    liveIndicatorText.setTextColor(z.a_2.c(StreamingActivity.this, R.color.red_link));
                                    liveIndicatorIcon.setBackgroundResource(R.drawable.animated_live);
                                    AnimationDrawable frameAnimation = (AnimationDrawable) liveIndicatorIcon.getBackground();
                                    frameAnimation.start();

                                } else {

                                    // While the start-up progress dialog is showing, or there is
                                    // none, the stream may still be starting, so it is polled
                                    // every 5 s without any warning.
                                    if (progressDialog == null || progressDialog.isShowing()) {
                                        retryHandler.postDelayed(getStatusRunnable(StreamingActivity.this), 5 * 1000);
                                    } else {
                                        // A stop button reading "resume" means the stream was
                                        // paused on purpose, so the inactive warning is skipped.
                                        // The dialog is shown only if none is already open.
                                        if (!getStopButton(StreamingActivity.this).getText().equals("resume")) {

                                            applyStringValue(StreamingActivity.this,"streamInactive");
                                            if (getDialog(StreamingActivity.this) == null)
                                                showStreamInactiveDialog(StreamingActivity.this);
                                        }

                                        retryHandler.postDelayed(getStatusRunnable(StreamingActivity.this), 10 * 1000);
                                    }
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure while reading the response backs off to 100 s instead of
                            // the usual 5 or 10 s.
                            retryHandler.postDelayed(getStatusRunnable(StreamingActivity.this), 100 * 1000);
                        }
                    }
                });
        Bundle bundle = new Bundle();
        // Limits the Graph response to the fields read above.
        bundle.putString("fields", "ingest_streams,permalink_url,overlay_url,embed_html");
        request.setParameters(bundle);
        request.l();
    }



    /**
     * Reports a status change for this broadcast. A server error is shown to the user as a toast
     * and is not retried.
     */
    public final void updateStreamStatus(String status) {
        GoLiveStreamRequest request = new GoLiveStreamRequest(matchId, broadcastId, streamId, status);
        ApiClient.request("update_status_stream", NorviRexStreaming.component.editLiveStreamingStatus(accessKey, accessToken, request), new ApiResponseCallback() {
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
     * Polls the YouTube live stream using the same 5 s / 10 s pattern as the Facebook check. It
     * re-posts on mainHandler, every 30 s once active or after an error.
     */
    public final void checkYoutubeStreamStatus() {
        Call<JsonObject> call = apiService.listLiveStreams("Bearer " + CreateStreamOwnChannelActivity.authToken, "application/json", "*/*", "snippet,contentDetails,status", streamId);
        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                call.cancel();
                AppUtils.dismissDialogSafely(progressDialog);

                AppUtils.dismissDialogSafely(progressDialog);
                AppUtils.showToast(getString(R.string.something_went_wrong), StreamingActivity.this);

            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                AppLogger.log("response code " + response.code());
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
                            if (streamStatusObj.optString("streamStatus").equalsIgnoreCase("active")) {


                                AppUtils.dismissDialogSafely(progressDialog);
                                AppLogger.log(streamHealthObj);

                                // The next poll is scheduled before the health checks, so it is
                                // posted whatever the health status turns out to be.
                                mainHandler.postDelayed(getOverlayRunnableAlt(StreamingActivity.this), 30 * 1000);
                                if (streamHealthObj.optString("status").equalsIgnoreCase("bad")) {

                                    applyStringValue(StreamingActivity.this,"badHealth");
                                    // The poor-connection message is shown only when it is hidden,
                                    // so repeated bad polls do not show it again.
                                    if (tvPoorConnection.getVisibility() == View.GONE)
                                        showConnectionMessage(StreamingActivity.this, getString(R.string.poor_connection));
                                } else if (res.optString("health_status").equalsIgnoreCase("noData")) {
                                    applyStringValue(StreamingActivity.this,"badHealth");
                                    if (tvPoorConnection.getVisibility() == View.GONE) {
                                        showConnectionMessage(StreamingActivity.this, getString(R.string.no_data_send));
                                        applyStatusEvent(StreamingActivity.this,"NO_DATA");
                                    }
                                } else {
                                    tvPoorConnection.setVisibility(View.GONE);
                                    applyStringValue(StreamingActivity.this,"streamActive");
                                }

                                liveIndicatorText.setText(R.string.tab_live);
                                liveIndicatorText.setTextColor(z.a_2.c(StreamingActivity.this, R.color.red_link));
                                liveIndicatorIcon.setBackgroundResource(R.drawable.animated_live);
                                AnimationDrawable frameAnimation = (AnimationDrawable) liveIndicatorIcon.getBackground();
                                frameAnimation.start();

                            } else {
                                if (progressDialog == null || progressDialog.isShowing()) {
                                    mainHandler.postDelayed(getOverlayRunnableAlt(StreamingActivity.this), 5 * 1000);
                                } else {
                                    if (!getStopButton(StreamingActivity.this).getText().equals("resume")) {

                                        applyStringValue(StreamingActivity.this,"streamInactive");
                                        if (getDialog(StreamingActivity.this) == null)
                                            showStreamInactiveDialog(StreamingActivity.this);
                                    }

                                    mainHandler.postDelayed(getOverlayRunnableAlt(StreamingActivity.this), 10 * 1000);
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mainHandler.postDelayed(getOverlayRunnableAlt(StreamingActivity.this), 30 * 1000);
                    }
                } else {
                    mainHandler.postDelayed(getOverlayRunnableAlt(StreamingActivity.this), 30 * 1000);
                }

            }
        });
    }

    /**
     * Sends the broadcast details to the same endpoint name as sendVideoUploadUrl, but through
     * updateYoutubeId with a typed request. The result is only logged.
     */
    public final void uploadYoutubeId() {
        AppLogger.log("Match Id  " + matchId);
        UpdateYoutubeIdRequest request = new UpdateYoutubeIdRequest(matchId, broadcastId, streamName, isOfficial, currentInning, transactionId, currentPlayerRole);
        AppLogger.log("uploadYoutubeId request transaction id " + transactionId);
        AppLogger.log("uploadYoutubeId request " + request);

        ApiClient.request("update_video_upload_url", NorviRexStreaming.component.setMatchStreamingUrl(accessKey, accessToken, request), new ApiResponseCallback() {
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
     * int arithmetic again: 3 of 8 gives 37.0, not 37.5. A total of 0 throws.
     */
    public final float computeRatioPercent(int total, int currentChunk) {

        float pro = currentChunk * 100 / total;

        return pro;
    }

    /**
     * Appends the sponsors for sponsorIndex and groundId to the list. The list is not cleared
     * first, so calling this again adds to the existing entries.
     */
    public final void fetchSponsors(final boolean fillIncoming) {
        ApiClient.request("get-tournament-sponsor-detail", NorviRexStreaming.component.getTournamentSponsorAndGroundLogo(accessKey, accessToken, sponsorIndex, groundId), new ApiResponseCallback() {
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
                                // Entries that are not JSON objects are skipped rather than
                                // failing the whole list.
                                if (sponsorObj != null) {
                                    SponsorModel model = new SponsorModel(sponsorObj);
                                    // Each logo is loaded into the single bannerImage view as it
                                    // is parsed.
                                    AppUtils.loadImage(StreamingActivity.this, model.getLogo(),
                                            bannerImage, false,
                                            false, -1, false, null, "", "");
                                    sponsors.add(model);
                                }
                            }

                            // Rotation starts only if the list is non-empty and the caller asked
                            // for it.
                            if (sponsors.size() > 0 && fillIncoming) {
                                applyTimedState(StreamingActivity.this, sponsorIndex, true, 0);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }


}
