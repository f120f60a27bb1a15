package com.norvirex.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StreamingActivityTest {

    /** The extras CreateStreamCHChannelActivity puts when it opens the stream screen. */
    static Intent houseChannelIntent(String rtmpUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamingActivity.class);
        intent.putExtra("rtmpUrl", rtmpUrl);
        intent.putExtra("extra_video_id", "vid-1");
        intent.putExtra("extra_stream_id", "stream-1");
        intent.putExtra("accessToken", "token-1");
        intent.putExtra("matchId", 501);
        intent.putExtra("udid", "udid-1");
        intent.putExtra("extra_stream_name", "Final");
        intent.putExtra("extra_enable_video_analyst", 0);
        intent.putExtra("extra_transaction_id", 7);
        intent.putExtra("extra_streaming_purchased_plan_inning", 2);
        intent.putExtra("current_inning", 1);
        intent.putExtra("extra_is_official", 1);
        intent.putExtra("extra_stream_resolution", "720p");
        return intent;
    }

    @Test
    public void opensWithItsControlsLaidOut() {
        ActivityController<StreamingActivity> controller =
                Robolectric.buildActivity(StreamingActivity.class, houseChannelIntent("rtmp://127.0.0.1:1935/live/key")).setup();
        StreamingActivity activity = controller.get();

        assertEquals("rtmp://127.0.0.1:1935/live/key", StreamingActivity.rtmpUrl);
        assertEquals(501, activity.matchId);
        assertNotNull(activity.gpuImageView);
        // The controls the user works the stream with, bound by the layout and the ViewBinding.
        View[] controls = {activity.btnStop, activity.btnStart, activity.btnPause, activity.btnEndStream,
                activity.ballToggleButton, activity.btnMute, activity.btnScore, activity.zoomControls, activity.glView};
        for (View control : controls) {
            assertNotNull(control);
            assertEquals(View.VISIBLE, control.getVisibility());
            assertTrue(control.isShown());
            assertTrue(control.getWidth() > 0 && control.getHeight() > 0);
        }
        assertEquals(activity.getString(R.string.go_live), activity.btnStop.getText().toString());
        assertEquals(activity.getString(R.string.mute), activity.ballToggleButton.getText().toString());
        assertEquals(activity.getString(R.string.waiting), activity.liveIndicatorText.getText().toString());
        // The ticker sits over the camera preview; the overlay panels stay hidden until chosen.
        assertTrue(activity.tickerLayout.isShown());
        assertEquals(View.GONE, activity.layOverlayOptions.getVisibility());
        controller.pause().stop().destroy();
    }
}
