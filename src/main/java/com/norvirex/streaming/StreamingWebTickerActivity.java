/*
 * Shows a stream screen with a web score ticker over it. onCreate copies the stream values from
 * the launching intent, then loads the theme's ticker page and logo. The score button toggles the
 * ticker and its own label, and the sponsors switch reloads the page with a different query. A
 * connectivity receiver, live only between onResume and onPause, shows or hides the
 * poor-connection text.
 */
package com.norvirex.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.norvirex.norvirex.model.MobileStreamTheme;
import com.norvirex.streaming.android.view.TextView;
import com.norvirex.streaming.model.FacebookPage;

import app.ui.AppUtils;
import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Stream screen of the web-ticker mode (AppConstants.STREAMING_TYPE 2), opened by the house-channel,
 * own-channel and Facebook screens with the stream's extras. The score ticker is the theme's web
 * page in webTicker, its image is the logo; the score button shows and hides the ticker, the switch
 * asks the page for the full sponsor list, and the poor-connection text follows the network.
 */
public class StreamingWebTickerActivity extends AppCompatActivity {
    /**
     * The screen's views, used after ButterKnife.bind in onCreate.
     */
    TextView tvPoorConnection;
    Button btnScore;
    WebView webTicker;
    ImageView ivLogo;
    SwitchCompat switchShoFullSponsors;

    /**
     * Copied from the launching intent in onCreate; string extras that are missing stay null.
     */
    public String rtmpUrl;
    public String videoId;
    public String streamId;
    public String streamName;
    public String resolution;
    public String accessToken;
    public String udid;
    /**
     * When the extra is absent, matchId defaults to 0 and isOfficial to 1, while the other ints
     * default to 0.
     */
    public int matchId;
    public int isOfficial;
    public int transactionId;
    public int currentInning;
    public int purchasedPlanInning;
    public MobileStreamTheme mobileStreamTheme;
    public FacebookPage facebookPage;
    private Unbinder unbinder;

    /**
     * Each connectivity broadcast re-reads the network type, so the banner follows the network
     * while the screen is resumed.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showConnectionState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streaming_web_ticker);
        // Must run before any view field is touched below.
        unbinder = ButterKnife.bind(this);

        Intent intent = getIntent();
        rtmpUrl = intent.getStringExtra("rtmpUrl");
        videoId = intent.getStringExtra("extra_video_id");
        streamId = intent.getStringExtra("extra_stream_id");
        streamName = intent.getStringExtra("extra_stream_name");
        resolution = intent.getStringExtra("extra_stream_resolution");
        accessToken = intent.getStringExtra("accessToken");
        udid = intent.getStringExtra("udid");
        matchId = intent.getIntExtra("matchId", 0);
        isOfficial = intent.getIntExtra("extra_is_official", 1);
        transactionId = intent.getIntExtra("extra_transaction_id", 0);
        currentInning = intent.getIntExtra("current_inning", 0);
        purchasedPlanInning = intent.getIntExtra("extra_streaming_purchased_plan_inning", 0);
        // The theme is optional; without it loadTicker returns at once and no logo is loaded, so
        // the ticker stays empty.
        if (intent.hasExtra("extra_mobile_stream_theme")) {
            mobileStreamTheme = intent.getParcelableExtra("extra_mobile_stream_theme");
        }
        if (intent.hasExtra("extra_facebook_page")) {
            facebookPage = intent.getParcelableExtra("extra_facebook_page");
        }

        // JavaScript is enabled for the ticker page, and a plain WebViewClient keeps its
        // navigations inside this WebView instead of handing them to a browser.
        webTicker.getSettings().setJavaScriptEnabled(true);
        webTicker.setWebViewClient(new WebViewClient());
        loadTicker();
        if (mobileStreamTheme != null && !AppUtils.isBlank(mobileStreamTheme.getImage())) {
            AppUtils.loadImage(this, mobileStreamTheme.getImage(), ivLogo, false, false, -1, false, null, "", "");
        }

        // The ticker starts visible, so the button first offers close; one tap hides the ticker
        // and shows scores, and a second tap restores both.
        btnScore.setText(R.string.close);
        btnScore.setOnClickListener(v -> {
            boolean shown = webTicker.getVisibility() == View.VISIBLE;
            webTicker.setVisibility(shown ? View.GONE : View.VISIBLE);
            btnScore.setText(shown ? R.string.scores : R.string.close);
        });
        // Any change of the switch reloads the page, because the sponsor choice is sent only as a
        // query parameter.
        switchShoFullSponsors.setOnCheckedChangeListener((button, checked) -> loadTicker());
    }

    /** The theme's ticker page for this match, asked for the full sponsor list while the switch is on. */
    public void loadTicker() {
        // With no theme, or a blank page URL, nothing is loaded.
        if (mobileStreamTheme == null || AppUtils.isBlank(mobileStreamTheme.getUrl())) return;
        // For matchId 42 with the switch on, the theme URL gains match_id=42 and
        // show_full_sponsors=1; with the switch off it gains show_full_sponsors=0.
        webTicker.loadUrl(Uri.parse(mobileStreamTheme.getUrl()).buildUpon()
                .appendQueryParameter("match_id", String.valueOf(matchId))
                .appendQueryParameter("show_full_sponsors", switchShoFullSponsors.isChecked() ? "1" : "0")
                .build().toString());
    }

    public void showConnectionState() {
        // Only the exact text "No Internet" from getNetworkType shows the banner; any other
        // network type hides it.
        tvPoorConnection.setVisibility("No Internet".equals(AppUtils.getNetworkType(this)) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause as a pair; unregistering a receiver that is
        // not registered throws, so the two calls must stay matched.
        registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        showConnectionState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectionReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the view bindings made in onCreate, after which the view fields must not be
        // used.
        unbinder.unbind();
    }
}
