package app.attrs;

import android.content.Context;

import com.norvirex.streaming.R;
import com.norvirex.streaming.data.BallStatisticsVideo;

import java.util.List;

public class BallVideoAdapter extends u3.a_2<BallStatisticsVideo, u3.b_2> {
  public Context context;

  public BallVideoAdapter(Context ctx, List<BallStatisticsVideo> ballStatisticsVideos) {
    super(R.layout.fragment_dashboard_media_item, ballStatisticsVideos);
    context = ctx;
  }

  /**
   * getBallSequence is read as a sync flag. A value of 1 selects the synced text and any other
   * value selects not-synced. The tvSync flag passed is true only for 0.
   */
  @Override public void C(u3.b_2 baseViewHolder, BallStatisticsVideo item) {
    baseViewHolder.X(R.id.tvBallDetail, item.toString());
    baseViewHolder.X(R.id.tvSyncStatus,
        context.getString(R.string.sync_status, (item.getBallSequence() == 1 ? context.getString(R.string.synced) : context.getString(R.string.not_synced))));
    baseViewHolder.Z(R.id.tvSync, item.getBallSequence() == 0);
    baseViewHolder.N(R.id.ivPlay);
    baseViewHolder.N(R.id.tvSync);
  }
}
