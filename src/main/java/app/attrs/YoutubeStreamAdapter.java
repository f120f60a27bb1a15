/*
 * Binds live stream items to list rows. Each row gets the title, the stream name or a numbered
 * fallback, a thumbnail URL formatted from the youtube_thumb_url string with the video id, and
 * click targets on its delete and resume areas.
 */
package app.attrs;

import android.content.Context;

import com.norvirex.streaming.R;
import com.norvirex.streaming.model.YoutubeLiveStream;

import app.adapter.BaseListAdapter;
import app.adapter.BaseViewHolder;
import app.logging.AppLogger;
import app.ui.AppUtils;

import java.util.List;

public class YoutubeStreamAdapter extends BaseListAdapter<YoutubeLiveStream, BaseViewHolder> {

  public List<YoutubeLiveStream> streams;

  public YoutubeStreamAdapter(int layoutResId, List<YoutubeLiveStream> data) {
    super(layoutResId, data);
    streams = data;
  }

  @Override
  public void convert(BaseViewHolder helper, YoutubeLiveStream item) {

    helper.setText(R.id.tvTitle, item.getTitle());
    AppLogger.info("Stream name " + item.getStreamName());
    // Blank names get a numbered label. When the row's position is 0, the label is "Stream 1".
    helper.setText(R.id.tvStreamName, AppUtils.isBlank(item.getStreamName()) ? "Stream " + (helper.getLayoutPosition() + 1) : item.getStreamName());
    Context context = this.mContext;
    AppUtils.loadImage(context, context.getString(R.string.youtube_thumb_url, item.getVideoId()), helper.getView(R.id.thumbnail),
            false, false, -1, false, null, "", "");

    helper.addOnClickListener(R.id.layDelete);
    helper.addOnClickListener(R.id.layResume);
  }

  /**
   * Removes a row only when pos is below the list size, so pos equal to the size does nothing;
   * notifyItemRemoved updates just that row.
   */
  public void removeStreamAt(int pos) {
    if (getData().size() > pos) {
      getData().remove(pos);
      notifyItemRemoved(pos);
    }
  }
}
