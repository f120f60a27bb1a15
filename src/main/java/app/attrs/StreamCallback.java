package app.attrs;

import com.android.volley.toolbox.g_2;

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
    g_2 getImageLoader();
}
