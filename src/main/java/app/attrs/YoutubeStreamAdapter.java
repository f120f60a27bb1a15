package app.attrs;

import android.content.Context;
import android.widget.ImageView;

import com.norvirex.streaming.R;
import com.norvirex.streaming.model.YoutubeLiveStream;

import app.logging.AppLogger;
import app.ui.AppUtils;

import java.util.List;

public class YoutubeStreamAdapter extends u3.a_2<YoutubeLiveStream, u3.b_2> {

  public List<YoutubeLiveStream> streams;

  public YoutubeStreamAdapter(int layoutResId, List<YoutubeLiveStream> data) {
    super(layoutResId, data);
    streams = data;
  }

  @Override
  public void C(u3.b_2 helper, YoutubeLiveStream item) {

    helper.X(R.id.tvTitle, item.getTitle());
    AppLogger.info("Stream name " + item.getStreamName());
    // Blank names get a numbered label. When helper.m() is 0, the label is "Stream 1".
    helper.X(R.id.tvStreamName, AppUtils.isBlank(item.getStreamName()) ? "Stream " + (helper.m() + 1) : item.getStreamName());
    Context context = this.u;
    AppUtils.loadImage(context, context.getString(R.string.youtube_thumb_url, item.getVideoId()), (ImageView) com.norvirex.streaming.R(R.id.thumbnail),
            false, false, -1, false, null, "", "");

    helper.N(R.id.layDelete);
    helper.N(R.id.layResume);
  }

  public void removeStreamAt(int pos) {
    // Positions at or beyond the current size are ignored instead of removed.
    if (G().size() > pos) {
      G().remove(pos);
      i(pos);
    }
  }
}
