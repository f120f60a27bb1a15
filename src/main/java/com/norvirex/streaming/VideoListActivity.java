/*
 * Lists the ball videos stored for one match, shows only those whose file still exists on the
 * device, and lets the user play or sync each one. onCreate reads the match id, title and access
 * token from the launching Intent and then builds the list from BallStatisticsDbHelper. Syncing a
 * row is a chain: the tap shows a progress dialog, uploadVideo sends the file to S3 through
 * TransferUtility, the listener in observeUpload marks the row synced on completion and calls
 * syncBallData, and that posts the match's ball video JSON to the API and reloads the list.
 * dbHelper, videoList and progressDialog are shared by all these steps, so setupVideoList must run
 * before any upload.
 */
package com.norvirex.streaming;

import app.attrs.AppConstants;
import app.attrs.BallVideoAdapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;

import app.network.api.ApiResponseCallback;

import app.base.BaseActivity;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.norvirex.streaming.api.response.BaseResponse;
import com.norvirex.streaming.api.response.ErrorResponse;
import com.norvirex.streaming.data.BallStatisticsVideo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import app.ui.AppUtils;

import app.database.BallStatisticsDbHelper;

import constants.BallStatisticColumns;

import java.io.File;
import java.util.ArrayList;

import app.listener.RecyclerItemClickListener;

import app.logging.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListActivity extends BaseActivity {

    /**
     * Holds only the rows whose local file exists. The adapter is built on this same list and
     * click positions index into it, so the list and the adapter must be changed together.
     */
    public ArrayList<BallStatisticsVideo> videoList = new ArrayList<>();
    public RecyclerView recyclerView;
    public BallVideoAdapter adapter;
    /**
     * Read once in onCreate; a missing extra gives 0, since Bundle.getInt defaults to 0.
     */
    public int matchId;
    public LinearLayoutManager layoutManager;
    public BallStatisticsDbHelper dbHelper;
    public Gson gson = new GsonBuilder().create();
    /**
     * Stays null until the first sync tap; it is closed through AppUtils.dismissDialogSafely both
     * when the upload fails and when the API reply arrives.
     */
    public ProgressDialog progressDialog = null;
    public String title;
    public String accessToken;

    public TransferUtility transferUtility;
    public AmazonS3 s3Client;
    /**
     * Every stored video for the match, including rows whose file is gone; videoList is filtered
     * from it.
     */
    public ArrayList<BallStatisticsVideo> ballVideos;

    /**
     * Builds a body from matchId, the team ids and current inning held in AppConstants, plus that
     * inning's ball videos from the database, and posts it with the device id and the access
     * token. Runs from startSync after an upload completes.
     */
    public final void syncBallData() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("match_id", matchId);
            //common team data
            jsonObject.put("teamId_A", AppConstants.teamIdA);
            jsonObject.put("teamId_B", AppConstants.teamIdB);
            jsonObject.put("current_inning", AppConstants.currentInning);

            //Ball Video list data
            JSONArray ballVideosArray = dbHelper.getBallVideosJson(matchId, AppConstants.currentInning);
            // Only the videos of AppConstants.currentInning go in, under the key named by
            // BallStatisticColumns.BALL_VIDEOS.
            jsonObject.put(BallStatisticColumns.BALL_VIDEOS, ballVideosArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLogger.debug(jsonObject);
        // The API call takes a Gson JsonObject, so the org.json object is turned into a string and
        // parsed again.
        JsonObject updateBall = gson.fromJson(jsonObject.toString(), JsonObject.class);
        NorviRexStreaming.apiService.syncVideoAnalysisData(AppUtils.getAndroidId(this), accessToken, updateBall).enqueue(new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse error, BaseResponse response) {

                // The dialog is dismissed before the branch, so it closes on both error and
                // success.
                AppUtils.dismissDialogSafely(progressDialog);
                if (error != null) {
                    AppLogger.debug("error Sync ball " + error.getMessage());
                } else {
                    // After a successful sync, the list is reloaded from the database so the
                    // adapter shows the stored rows whose file exists, the videoList that click
                    // positions index.
                    ballVideos = dbHelper.getBallVideos(getMatchId(VideoListActivity.this));
                    videoList.clear();
                    for (BallStatisticsVideo ballStatisticsVideo : ballVideos) {
                        if (new File(ballStatisticsVideo.getVideoUrl()).exists()) {
                            videoList.add(ballStatisticsVideo);
                        }
                    }
                    adapter.setNewData(videoList);
                    AppLogger.info("Success Sync ball " + response);
                }

            }
        });

    }

    /**
     * Builds basic credentials from the key pair in AppConstants and chains into initS3Client,
     * which in turn builds transferUtility, so after this call both fields are new objects.
     */
    public void initCredentials() {
        BasicAWSCredentials credentials = new BasicAWSCredentials(AppConstants.accessKeyId, AppConstants.secretAccessKey);
        initS3Client(credentials);
    }

    public void initS3Client(AWSCredentials credentials) {
        s3Client = new AmazonS3Client(credentials);  // To access AWS services.
        s3Client.setRegion(Region.getRegion(AppConstants.region));  // Set the appropriate region.
        initTransferUtility();
    }

    /**
     * Recreates the client and transferUtility on each call. The key is matchId, a slash and the
     * file name, so match 42 and ball3.mp4 give 42/ball3.mp4, a shape observeUpload relies on. The
     * bucket is named in the call, so the default bucket is not used here, and the object gets the
     * public-read ACL.
     */
    public void uploadVideo(File file) {
        initCredentials();

        AppLogger.debug("name " + file.getName());
        TransferObserver uploadObserver =
                transferUtility.upload("sample-video-analysis", matchId + "/" + file.getName(), file, CannedAccessControlList.PublicRead);
        // Attach a listener to the observer to get state update and progress notifications
        observeUpload(uploadObserver);
    }

    /**
     * Needs s3Client to be built first, since it is passed to the builder.
     */
    public void initTransferUtility() {
        transferUtility = TransferUtility.builder().s3Client(s3Client)
                .context(this).defaultBucket(AppConstants.bucketName)
                .build();
    }

    /**
     * Must run after setContentView because it looks up R.id.recyclerView and uses the action bar;
     * it also creates dbHelper, which every later step uses.
     */
    public final void setupVideoList() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dbHelper = new BallStatisticsDbHelper(this);
        ballVideos = dbHelper.getBallVideos(matchId);
        // Rows whose path no longer points to an existing file are skipped, so videoList can be
        // shorter than the table.
        for (BallStatisticsVideo ballStatisticsVideo : ballVideos) {
            Log.e("tag", ballStatisticsVideo.getVideoUrl());
            File videoFile = new File(ballStatisticsVideo.getVideoUrl());
            if (videoFile.exists()) {
                Log.e("File", "Exists....");
                videoList.add(ballStatisticsVideo);
            }
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setVisibility(View.VISIBLE);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(VideoListActivity.this);
        // With reverseLayout, position 0 is drawn at the bottom and the last entry of videoList at
        // the top.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new BallVideoAdapter(VideoListActivity.this, videoList);
        recyclerView.setAdapter(adapter);

        // Clicks are routed by the id of the tapped child view: ivPlay opens the video and tvSync
        // uploads it, while any other child does nothing.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener() {
            @Override
            public void onItemChildClick(BaseListAdapter adp, View view, int position) {
                super.onItemChildClick(adp, view, position);
                if (view.getId() == R.id.ivPlay) {
                    String localUrl = videoList.get(position).getVideoUrl();
                    Uri videoURI;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        videoURI = FileProvider.getUriForFile(VideoListActivity.this, getApplicationContext().getPackageName() + ".provider", new File(localUrl));
                    } else {
                        videoURI = Uri.fromFile(new File(localUrl));
                    }


                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(videoURI, "video/*");
                        // Lets the receiving player read the content Uri for this one intent.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }

                if (view.getId() == R.id.tvSync) {
                    //upload video data in cloud

                    try {
                        // The dialog stays up through the upload and is dismissed when the
                        // upload fails or in syncBallData's callback.
                        progressDialog = AppUtils.showProgressDialog(VideoListActivity.this, getString(R.string.syncing_video_data), false);
                    } catch (Exception e) {
                    }
                    // Position indexes videoList, the filtered list the adapter shows.
                    String localUrl = videoList.get(position).getVideoUrl();
                    uploadVideo(new File(localUrl));

                }
            }

            @Override
            public void onItemLongClick(BaseListAdapter adp, View view, int position) {

            }
        });
    }


    /**
     * On COMPLETED the listener recovers the file name from the upload key, marks that video
     * synced for the current match and starts the API sync. onError only logs and closes the
     * dialog, so syncBallData does not run.
     */
    public void observeUpload(TransferObserver uploadObserver) {
        uploadObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state.name().equalsIgnoreCase("COMPLETED")) {

                    String key = uploadObserver.getKey();
                    // Splitting 42/ball3.mp4 on File.separator, which is / on Android, gives [42,
                    // ball3.mp4], and index 1 is the file name.
                    dbHelper.markVideoSynced(key.split(File.separator)[1], getMatchId(VideoListActivity.this));

                    AppLogger.debug("key " + key);
                    dbHelper.markVideoSynced(key.split(File.separator)[1], getMatchId(VideoListActivity.this));
                    //do sync data here
                    startSync(VideoListActivity.this);

                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                long percentage = bytesCurrent * 100L / bytesTotal;
            }

            @Override
            public void onError(int id, Exception ex) {
                ex.printStackTrace();
                AppLogger.debug("onError -- " + "id " + id + " Exception " + ex.getMessage());
                AppUtils.dismissDialogSafely(progressDialog);
            }
        });

    }

    /**
     * Static helpers take the activity explicitly; the anonymous listener classes above call them.
     */
    public static void startSync(VideoListActivity videoListActivity) {
        videoListActivity.syncBallData();
    }

    public static int getMatchId(VideoListActivity videoListActivity) {
        return videoListActivity.matchId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_listing);


        // getExtras() must not be null here. A missing matchId reads as 0 and a missing string
        // reads as null.
        matchId = getIntent().getExtras().getInt("matchId");
        title = getIntent().getExtras().getString("title");
        accessToken = getIntent().getExtras().getString("accessToken");
        // A blank title falls back to the ball video list string resource.
        setTitle(AppUtils.isBlank(title) ? getString(R.string.ball_video_list) : title);

        setupVideoList();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the Up arrow enabled in setupVideoList; it finishes this activity, and the call
        // still goes on to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
