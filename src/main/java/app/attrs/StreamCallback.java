package app.attrs;

import com.android.volley.toolbox.ImageLoader;

import app.ui.VideoData;

/**
 * Host callbacks of the stream lists: open or delete a stream, create or schedule one, change
 * channel, and format choice.
 */
public interface StreamCallback {

    void onDeleteConfirmed(VideoData item,int listType);
    void onStreamClicked(VideoData item);
    void onCreateStreamClicked();
    void onScheduleStreamClicked();
    void onChangeChannelClicked();
    void onFormatSelected(String format, int eventType);
    ImageLoader getImageLoader();
    void onAccountSignedIn(String email, int position);
}
