/*
 * Runs the own-channel streaming screen: after Google sign-in a YouTube OAuth token is fetched off
 * the main thread, then a two-page pager is filled from a JSON list kept in preferences per
 * account email and match, split by eventType. Create and schedule open a format dialog whose
 * answer reaches startStreaming, which chains three YouTube Data API calls, each needing the
 * previous answer: insert a broadcast, insert a stream, bind them. The bound stream is appended to
 * the kept list and either opened for streaming or shown as upcoming. The static authToken and
 * accountEmail set at sign-in must exist before startStreaming runs.
 */
package com.norvirex.streaming;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.norvirex.norvirex.model.MobileStreamTheme;
import com.norvirex.streaming.api.response.BaseResponse;
import com.norvirex.streaming.api.response.ErrorResponse;
import com.norvirex.streaming.model.FilterModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.attrs.AppConstants;
import app.attrs.FormatSelectionDialog;
import app.attrs.StreamCallback;
import app.attrs.StreamListFragment;
import app.attrs.StreamPagerAdapter;
import app.attrs.UpcomingStreamFragment;
import app.logging.AppLogger;
import app.network.api.ApiClient;
import app.network.api.ApiResponseCallback;
import app.network.api.YoutubeLiveApi;
import app.ui.AppUtils;
import app.ui.PrefsManager;
import app.ui.VideoData;
import listeners.InsightsFilter;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Own-channel screen: saved streams (with Google sign-in) and upcoming streams in two tabs. A new
 * stream is a broadcast and a stream made on the signed-in user's YouTube channel through the
 * YouTube Data API and bound together; it is kept in the saved list of this match (eventType 0) or,
 * when scheduled, in the upcoming list (eventType 1).
 */
public class CreateStreamOwnChannelActivity extends AppCompatActivity implements StreamCallback, InsightsFilter {
    /** OAuth token of the signed-in Google account; the stream screen checks its YouTube stream with it. */
    public static String authToken;

    /**
     * The "oauth2:" prefix is the form GoogleAuthUtil.getToken takes for a scope list; this scope
     * allows managing the channel's broadcasts and streams.
     */
    private static final String YOUTUBE_SCOPE = "oauth2:https://www.googleapis.com/auth/youtube.force-ssl";
    /**
     * Request code for the streaming screen; onActivityResult reacts only to results carrying it.
     */
    public final int liveStreamRequestCode = 9;

    public int matchId;
    /**
     * Holds 1 until onCreate reads extra_is_official, which also falls back to 1.
     */
    public int isOfficial = 1;
    public int userId;
    public String userName;
    public String accessToken;
    public String udid;
    public String matchName;
    public String matchDesc;
    public int transactionId;
    public int currentInning;
    public int purchasedPlanInning;
    public MobileStreamTheme mobileStreamTheme;

    public ViewPager viewPager;
    public StreamPagerAdapter pagerAdapter;
    public YoutubeLiveApi youtubeApi;
    public ImageLoader imageLoader;
    public String accountEmail;
    private Dialog progressDialog;
    private TextView tabSaved;
    private TextView tabUpcoming;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_stream_own_channel);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.title_own_channel));

        // The intent must carry extras or the reads below throw; missing int extras read as 0 and
        // missing strings as null.
        Bundle extras = getIntent().getExtras();
        matchId = extras.getInt("matchId");
        isOfficial = extras.getInt("extra_is_official", 1);
        userId = extras.getInt("userId");
        userName = extras.getString("userName");
        accessToken = extras.getString("accessToken");
        udid = extras.getString("udid");
        matchName = extras.getString("matchName");
        matchDesc = extras.getString("matchDesc");
        transactionId = extras.getInt("extra_transaction_id");
        currentInning = extras.getInt("current_inning");
        purchasedPlanInning = extras.getInt("extra_streaming_purchased_plan_inning");
        if (getIntent().hasExtra("extra_mobile_stream_theme")) {
            mobileStreamTheme = getIntent().getParcelableExtra("extra_mobile_stream_theme");
        }

        // The YouTube Data API address can be overridden by the youtube.api.url system property.
        youtubeApi = new Retrofit.Builder().baseUrl(System.getProperty("youtube.api.url", "https://www.googleapis.com/youtube/v3/"))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(this))
                .build()
                .create(YoutubeLiveApi.class);

        viewPager = findViewById(R.id.viewPager);
        tabSaved = findViewById(R.id.tabSaved);
        tabUpcoming = findViewById(R.id.tabUpcoming);
        // showStreams and YoutubeCallback expect a StreamListFragment at index 0 and an
        // UpcomingStreamFragment at index 1, and skip any page that is not one, e.g. one not yet
        // created.
        pagerAdapter = new StreamPagerAdapter(getSupportFragmentManager(), 2);
        viewPager.setAdapter(pagerAdapter);
        tabSaved.setOnClickListener(v -> viewPager.setCurrentItem(0));
        tabUpcoming.setOnClickListener(v -> viewPager.setCurrentItem(1));
        // Tab colours change only on a page change, so the starting colours come from the layout.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabSaved.setTextColor(ContextCompat.getColor(CreateStreamOwnChannelActivity.this,
                        position == 0 ? R.color.ownfb_tab_selected : R.color.ownfb_tab_normal));
                tabUpcoming.setTextColor(ContextCompat.getColor(CreateStreamOwnChannelActivity.this,
                        position == 1 ? R.color.ownfb_tab_selected : R.color.ownfb_tab_normal));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen, and the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The saved-streams tab signed in: the YouTube token of that account is fetched off the main
     * thread, then both lists are shown.
     */
    @Override
    public void onAccountSignedIn(String email, int position) {
        // Stored before the token thread starts, so streamsKey, used by showStreams, builds its
        // key from this account.
        accountEmail = email;
        new Thread(() -> {
            try {
                // getToken blocks on a network call and is not allowed on the main thread, hence
                // the new thread; the token goes into the static field that startStreaming reads.
                authToken = GoogleAuthUtil.getToken(getApplicationContext(), email, YOUTUBE_SCOPE);
                // The lists are shown only once a token is in hand; on failure only a toast
                // appears and the tabs stay as they were.
                runOnUiThread(this::showStreams);
            } catch (Exception e) {
                AppLogger.log("youtube token err " + e);
                runOnUiThread(() -> AppUtils.showToast(getString(R.string.connection_to_google_play_failed), this));
            }
        }).start();
    }

    /** Streams kept for this account and match, saved (eventType 0) to the first tab, upcoming to the second. */
    public void showStreams() {
        List<VideoData> saved = new ArrayList<>();
        List<VideoData> upcoming = new ArrayList<>();
        // eventType 1 goes to upcoming, and every other value, 0 included, goes to saved.
        for (VideoData video : readStreams()) {
            (video.getEventType() == 1 ? upcoming : saved).add(video);
        }
        if (pagerAdapter.getFragment(0) instanceof StreamListFragment) {
            ((StreamListFragment) pagerAdapter.getFragment(0)).showStreams(saved);
        }
        if (pagerAdapter.getFragment(1) instanceof UpcomingStreamFragment) {
            ((UpcomingStreamFragment) pagerAdapter.getFragment(1)).showStreams(upcoming);
        }
    }

    private String streamsKey() {
        // Lists are kept per account and match; before sign-in accountEmail is null, and the key
        // for match 42 would then read "pref_key_own_channel_streams-null-42".
        return "pref_key_own_channel_streams-" + accountEmail + "-" + matchId;
    }

    private List<VideoData> readStreams() {
        String json = PrefsManager.open(this, AppConstants.PREFS_NAME).getString(streamsKey());
        // Blank text, or JSON that parses to null, gives a new empty list; Gson builds an
        // ArrayList for a List type, so callers can add to or remove from either result.
        List<VideoData> list = AppUtils.isBlank(json) ? null
                : new Gson().<List<VideoData>>fromJson(json, new TypeToken<List<VideoData>>() { }.getType());
        return list == null ? new ArrayList<>() : list;
    }

    private void writeStreams(List<VideoData> list) {
        // The whole list replaces the stored value; callers read it, change it and write it back.
        PrefsManager.open(this, AppConstants.PREFS_NAME).putString(streamsKey(), new Gson().toJson(list));
    }

    /** A delete confirmed in either tab (2 saved, 1 upcoming): the stream is dropped from the kept list. */
    @Override
    public void onDeleteConfirmed(VideoData item, int listType) {
        List<VideoData> list = readStreams();
        // Entries match on id and only the first match is removed; an id not in the list leaves it
        // unchanged, but it is still written back.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(item.getId())) {
                list.remove(i);
                break;
            }
        }
        writeStreams(list);
    }

    /** A row or its resume button: streaming goes on to that broadcast. */
    @Override
    public void onStreamClicked(VideoData item) {
        launchStreamingActivity(item);
    }

    /** The saved tab's create buttons: a stream that goes live now. */
    @Override
    public void onCreateStreamClicked() {
        showEventTypeDialog(0);
    }

    /** The upcoming tab's schedule buttons: a stream scheduled for later. */
    @Override
    public void onScheduleStreamClicked() {
        showEventTypeDialog(1);
    }

    /** Either tab's change-channel button. */
    @Override
    public void onChangeChannelClicked() {
        showChannelDialog();
    }

    @Override
    public void onFormatSelected(String format, int eventType) {
        startStreaming(format, eventType);
    }

    @Override
    public ImageLoader getImageLoader() {
        // Made once on first call, with its own Volley request queue, and reused by every later
        // caller.
        if (imageLoader == null) {
            // LruCache's default sizeOf counts each entry as 1, so this keeps the 20 most recently
            // used bitmaps by count, not by bytes.
            final LruCache<String, Bitmap> cache = new LruCache<>(20);
            imageLoader = new ImageLoader(Volley.newRequestQueue(getApplicationContext()), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    private void showEventTypeDialog(int eventType) {
        FormatSelectionDialog dialog = FormatSelectionDialog.newInstance();
        Bundle bundle = new Bundle();
        // eventType travels in the arguments so the dialog can hand it back, with the chosen
        // format, through onFormatSelected.
        bundle.putInt("eventType", eventType);
        bundle.putInt("match_id", matchId);
        dialog.setArguments(bundle);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialog.setCancelable(true);
        dialog.show(getSupportFragmentManager(), "fragment_alert");
    }

    /**
     * The chosen format from the format dialog: a broadcast and a stream are made on the user's
     * channel and bound; eventType 0 goes on to the stream screen, 1 is listed as upcoming.
     */
    public void startStreaming(String format, int eventType) {
        // Kept in a field so whichever YoutubeCallback ends the chain, by an error or by the last
        // success, can dismiss it.
        progressDialog = AppUtils.showCustomProgressDialog(this, true);
        String bearer = "Bearer " + authToken;
        // UTC with a literal 'Z', e.g. a local 14:30:05 at UTC+2 is sent as T12:30:05Z; the
        // broadcast is scheduled for the moment of the request.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));

        JsonObject snippet = new JsonObject();
        snippet.addProperty("title", matchName);
        snippet.addProperty("description", matchDesc);
        snippet.addProperty("scheduledStartTime", iso.format(new Date()));
        JsonObject status = new JsonObject();
        // With privacyStatus public and enableAutoStart true, the broadcast is public and starts
        // by itself once the bound stream sends video.
        status.addProperty("privacyStatus", "public");
        JsonObject contentDetails = new JsonObject();
        contentDetails.addProperty("enableAutoStart", true);
        JsonObject broadcast = new JsonObject();
        broadcast.add("snippet", snippet);
        broadcast.add("status", status);
        broadcast.add("contentDetails", contentDetails);

        // Each call is made inside the previous success callback because it needs that answer: the
        // broadcast id for binding, and the stream id plus ingestion details for the RTMP address.
        // A failure at any step goes to YoutubeCallback's error path, which ends the chain.
        youtubeApi.insertLiveBroadcast(bearer, "application/json", "application/json", "snippet,status,contentDetails", broadcast)
                .enqueue(new YoutubeCallback() {
                    @Override
                    void onSuccess(JsonObject created) {
                        String broadcastId = created.get("id").getAsString();
                        // Read here because only the broadcast answer carries it, and it is needed
                        // after the bind.
                        String thumbnail = thumbnailOf(created);

                        JsonObject streamSnippet = new JsonObject();
                        streamSnippet.addProperty("title", matchName);
                        JsonObject cdn = new JsonObject();
                        cdn.addProperty("frameRate", "variable");
                        cdn.addProperty("ingestionType", "rtmp");
                        // The format chosen in the dialog is sent as the stream resolution and
                        // later saved with the video.
                        cdn.addProperty("resolution", format);
                        JsonObject stream = new JsonObject();
                        stream.add("snippet", streamSnippet);
                        stream.add("cdn", cdn);
                        youtubeApi.insertLiveStream(bearer, "application/json", "application/json", "snippet,cdn", stream)
                                .enqueue(new YoutubeCallback() {
                                    @Override
                                    void onSuccess(JsonObject liveStream) {
                                        String streamId = liveStream.get("id").getAsString();
                                        JsonObject ingestion = liveStream.getAsJsonObject("cdn").getAsJsonObject("ingestionInfo");
                                        // The push address is ingestionAddress and streamName
                                        // joined by '/', e.g. A and S give "A/S".
                                        String rtmpUrl = ingestion.get("ingestionAddress").getAsString() + "/" + ingestion.get("streamName").getAsString();
                                        youtubeApi.bindLiveBroadcast(bearer, "application/json", "application/json", "id,contentDetails", streamId, broadcastId)
                                                .enqueue(new YoutubeCallback() {
                                                    @Override
                                                    void onSuccess(JsonObject bound) {
                                                        // The progress dialog has stayed up across all three
                                                        // calls and is dismissed only here or on an error.
                                                        AppUtils.dismissDialogSafely(progressDialog);
                                                        VideoData video = new VideoData(broadcastId, streamId, matchName, thumbnail, rtmpUrl, format, eventType);
                                                        // The list is read afresh here rather than held from
                                                        // earlier, so a delete made while the calls ran is
                                                        // kept.
                                                        List<VideoData> list = readStreams();
                                                        list.add(video);
                                                        writeStreams(list);
                                                        showStreams();
                                                        // A scheduled stream (1) only switches to the
                                                        // upcoming tab; any other eventType opens the
                                                        // streaming screen at once.
                                                        if (eventType == 1) {
                                                            viewPager.setCurrentItem(1);
                                                        } else {
                                                            launchStreamingActivity(video);
                                                        }
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    private static String thumbnailOf(JsonObject broadcast) {
        try {
            // Any missing level makes getAsJsonObject return null so the next call throws, and a
            // field of the wrong kind throws too; the catch turns all of these into an empty
            // thumbnail so the chain goes on.
            return broadcast.getAsJsonObject("snippet").getAsJsonObject("thumbnails").getAsJsonObject("default").get("url").getAsString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * A YouTube Data API answer: the body on success; on an error, the channel not enabled for live
     * streaming turns both tabs to that state, any other error is shown.
     */
    private abstract class YoutubeCallback implements Callback<JsonObject> {
        abstract void onSuccess(JsonObject body);

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            // A success code with an empty body also takes the error path.
            if (response.isSuccessful() && response.body() != null) {
                onSuccess(response.body());
                return;
            }
            AppUtils.dismissDialogSafely(progressDialog);
            String reason = "";
            String message = getString(R.string.connection_to_google_play_failed);
            try {
                // Expects an "error" object with "message" and an "errors" array of objects with
                // "reason"; any other shape, an empty body or a read failure lands in the catch
                // and keeps the default message and an empty reason. Only the first entry's reason
                // is used.
                JsonObject error = JsonParser.parseString(response.errorBody().string()).getAsJsonObject().getAsJsonObject("error");
                message = error.get("message").getAsString();
                JsonArray errors = error.getAsJsonArray("errors");
                if (errors != null && errors.size() > 0) reason = errors.get(0).getAsJsonObject().get("reason").getAsString();
            } catch (Exception e) {
                AppLogger.log("youtube error body " + e);
            }
            AppLogger.log("youtube err " + response.code() + " " + message);
            // A "liveStreamingNotEnabled" reason switches both tabs to their not-enabled state
            // instead of showing a toast.
            if ("liveStreamingNotEnabled".equals(reason)) {
                if (pagerAdapter.getFragment(0) instanceof StreamListFragment) {
                    ((StreamListFragment) pagerAdapter.getFragment(0)).showLiveNotEnabled();
                }
                if (pagerAdapter.getFragment(1) instanceof UpcomingStreamFragment) {
                    ((UpcomingStreamFragment) pagerAdapter.getFragment(1)).showNotEnabledState();
                }
            } else {
                AppUtils.showToast(message, CreateStreamOwnChannelActivity.this);
            }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            // Reached when no HTTP answer arrived at all; String.valueOf keeps a null message from
            // throwing.
            AppUtils.dismissDialogSafely(progressDialog);
            AppLogger.log("youtube failure " + t);
            AppUtils.showToast(String.valueOf(t.getMessage()), CreateStreamOwnChannelActivity.this);
        }
    }

    private void launchStreamingActivity(VideoData video) {
        Intent intent = new Intent(getApplicationContext(),
                AppConstants.STREAMING_TYPE == 2 ? StreamingWebTickerActivity.class : StreamingActivity.class);
        intent.putExtra("rtmpUrl", video.getRtmpUrl());
        intent.putExtra("extra_video_id", video.getId());
        intent.putExtra("extra_stream_id", video.getStreamId());
        // The stream name extra is filled from the video's description.
        intent.putExtra("extra_stream_name", video.getDescription());
        intent.putExtra("extra_stream_resolution", video.getResolution());
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("udid", udid);
        intent.putExtra("matchId", matchId);
        intent.putExtra("extra_is_official", isOfficial);
        intent.putExtra("extra_transaction_id", transactionId);
        intent.putExtra("current_inning", currentInning);
        intent.putExtra("extra_streaming_purchased_plan_inning", purchasedPlanInning);
        // 0 is always passed here, whatever this screen's own extras held.
        intent.putExtra("extra_enable_video_analyst", 0);
        if (mobileStreamTheme != null) intent.putExtra("extra_mobile_stream_theme", mobileStreamTheme);
        startActivityForResult(intent, liveStreamRequestCode);
    }

    /** Back from the stream screen: the lists are shown again, and after the match's end feedback is asked for. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer to this screen's own request code refreshes the lists; a cancel
        // leaves everything as it was.
        if (requestCode == liveStreamRequestCode && resultCode == Activity.RESULT_OK) {
            showStreams();
            // The feedback dialog appears only when the streaming screen reports that the match
            // ended.
            if (data != null && data.getBooleanExtra("extra_is_match_end", false)) {
                CommentDialogFragment.Companion.newInstance(getString(R.string.feedback_desc_msg))
                        .show(getSupportFragmentManager(), "fragment_comment");
            }
        }
    }

    public void onCommentEntered(String comment) {
        Dialog dialog = AppUtils.showCustomProgressDialog(this, true);
        JsonObject request = new JsonObject();
        request.addProperty("match_id", matchId);
        request.addProperty("comment", comment);
        // Sent with the udid and accessToken taken from this screen's extras.
        ApiClient.request("submit_feedback", NorviRexStreaming.component.submitStreamingFeedback(udid, accessToken, request), new ApiResponseCallback() {
            @Override
            public void onResult(ErrorResponse err, BaseResponse response) {
                AppUtils.dismissDialogSafely(dialog);
                AppLogger.log("submit_feedback " + (err != null ? err : response));
                // The screen closes whether the call failed or succeeded; the answer is only
                // logged.
                finish();
            }
        });
    }

    private void showChannelDialog() {
        // These positions are the ones onFilterSelected reads: 0 the house channel, 1 this
        // screen's own channel (marked selected), 2 Facebook.
        ArrayList<FilterModel> channels = new ArrayList<>();
        channels.add(new FilterModel(getString(R.string.norvirex_channel), false));
        channels.add(new FilterModel(getString(R.string.your_channel), true));
        // The Facebook entry is present unless the preference has been stored as false; without it
        // the list has two entries.
        if (PrefsManager.open(this, AppConstants.PREFS_NAME).getBoolean("key_enable_facebook_streaming", true)) {
            channels.add(new FilterModel(getString(R.string.your_facebook_profile), false));
        }
        FilterDialogFragment filterDialog = FilterDialogFragment.Companion.newInstance();
        filterDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", getString(R.string.change_channel));
        bundle.putString("filterType", "");
        bundle.putParcelableArrayList("filter_data", channels);
        // Preselects the last channel number stored by onFilterSelected.
        bundle.putInt("selectedFilter", PrefsManager.open(this, AppConstants.PREFS_NAME).getInt("pref_key_channel_number"));
        filterDialog.setArguments(bundle);
        filterDialog.setCancelable(true);
        filterDialog.show(getSupportFragmentManager(), "fragment_alert");
    }

    /** The channel dialog's pick: 0 the house channel, 2 Facebook, -1 the learn-more page. */
    @Override
    public void onFilterSelected(Integer pos, String channelName) {
        if (pos == null) return;
        // Position 1 is this screen, and it and any other value not handled here do nothing; 0 and
        // 2 store the choice, open the matching screen with this screen's extras, and close this
        // one.
        if (pos == 0 || pos == 2) {
            PrefsManager.open(this, AppConstants.PREFS_NAME).putInt("pref_key_channel_number", pos);
            Intent intent = new Intent(this, pos == 0 ? CreateStreamCHChannelActivity.class : CreateStreamWithFBActivity.class);
            intent.putExtras(getIntent().getExtras());
            startActivity(intent);
            finish();
        } else if (pos == -1) {
            AppUtils.openUrl(this, getString(R.string.learn_more_youtube_chennal));
        }
    }
}
