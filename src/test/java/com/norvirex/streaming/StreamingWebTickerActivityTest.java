/*
 * Runs StreamingWebTickerActivity under Robolectric from one fixed intent and checks what the user
 * sees: the ticker page URL, the full-sponsors switch, the score button and the poor-connection
 * text. open builds and sets up the activity. Each test then finds views by id and uses
 * Robolectric shadows to read the last URL given to the WebView and to fake a lost network. No
 * page is really fetched; only the URL the activity asked for is compared.
 */
package com.norvirex.streaming;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;
import com.norvirex.norvirex.model.MobileStreamTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamingWebTickerActivityTest {

    /** The extras the channel screens send when the streaming type is the web ticker. */
    static StreamingWebTickerActivity open() {
        // Built through Gson from JSON with only url and image set. That url is the base that the
        // asserted ticker URLs start with.
        MobileStreamTheme theme = new Gson().fromJson("{\"url\":\"http://127.0.0.1:9/ticker\",\"image\":\"\"}", MobileStreamTheme.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamingWebTickerActivity.class)
                .putExtra("rtmpUrl", "rtmp://127.0.0.1/live2/key").putExtra("extra_video_id", "bc1")
                .putExtra("extra_stream_id", "st2").putExtra("matchId", 7).putExtra("accessToken", "token")
                .putExtra("udid", "device-1").putExtra("extra_stream_resolution", "720p")
                .putExtra("extra_mobile_stream_theme", theme);
        // setup() runs create, start, resume and visible in order, so the ticker has been given
        // its first URL before a test reads it.
        return Robolectric.buildActivity(StreamingWebTickerActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheMatchTickerWithScoreButtonAndSponsorSwitch() {
        StreamingWebTickerActivity activity = open();
        WebView ticker = activity.findViewById(R.id.webTicker);
        // The query comes from the matchId extra 7 and the unchecked sponsor switch. The shadow
        // only records loadUrl calls, so this is the URL the activity requested.
        assertEquals("http://127.0.0.1:9/ticker?match_id=7&show_full_sponsors=0", shadowOf(ticker).getLastLoadedUrl());

        ((SwitchCompat) activity.findViewById(R.id.switchShoFullSponsors)).setChecked(true);
        assertEquals("http://127.0.0.1:9/ticker?match_id=7&show_full_sponsors=1", shadowOf(ticker).getLastLoadedUrl());

        Button score = activity.findViewById(R.id.btnScore);
        // The score button toggles. The first click hides the ticker and labels the button with
        // the scores string. The second click shows the ticker again with the close label.
        score.performClick();
        assertEquals(View.GONE, ticker.getVisibility());
        assertEquals(activity.getString(R.string.scores), score.getText().toString());
        score.performClick();
        assertEquals(View.VISIBLE, ticker.getVisibility());
        assertEquals(activity.getString(R.string.close), score.getText().toString());
    }

    @Test
    public void poorConnectionTextFollowsTheNetwork() {
        StreamingWebTickerActivity activity = open();
        View poor = activity.findViewById(R.id.tvPoorConnection);
        assertEquals(View.GONE, poor.getVisibility());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. The test relies on the activity noticing it
        // through the CONNECTIVITY_ACTION broadcast sent next.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered through the main looper, so the looper must be idled before
        // the text's visibility can have changed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, poor.getVisibility());
    }
}
