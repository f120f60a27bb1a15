package app.attrs;

import com.android.volley.toolbox.ImageLoader;

import app.ui.VideoData;

/**
 * Host callbacks for stream items, retry, resume, dismissal and format choice.
 */
public interface StreamCallback {

    void onItemClick(VideoData item,int pos);
    void onDeleteClicked(VideoData item);
    void onRetry();
    void onResumeClicked();
    void onDismiss();
    void onFormatSelected(String format, int eventType);
    ImageLoader getImageLoader();
    void onAccountSignedIn(String email, int position);
}
