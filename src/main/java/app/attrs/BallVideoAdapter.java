/*
 * Binds each ball-statistics video to a list row: a detail line from the item's toString, a sync
 * status label and a sync button. It also registers the play and sync views as clickable children
 * for the list's child-click handling.
 */
package app.attrs;

import android.content.Context;

import app.adapter.BaseListAdapter;
import app.adapter.BaseViewHolder;

import com.norvirex.streaming.R;
import com.norvirex.streaming.data.BallStatisticsVideo;

import java.util.List;

public class BallVideoAdapter extends BaseListAdapter<BallStatisticsVideo, BaseViewHolder> {
  public Context context;

  public BallVideoAdapter(Context ctx, List<BallStatisticsVideo> ballStatisticsVideos) {
    super(R.layout.fragment_dashboard_media_item, ballStatisticsVideos);
    context = ctx;
  }

  @Override public void convert(BaseViewHolder baseViewHolder, BallStatisticsVideo item) {
    baseViewHolder.setText(R.id.tvBallDetail, item.toString());
    // getBallSequence serves as the sync flag here: 1 reads as synced and every other value as not
    // synced, while tvSync is hidden only when the value is exactly 0.
    baseViewHolder.setText(R.id.tvSyncStatus,
        context.getString(R.string.sync_status, (item.getBallSequence() == 1 ? context.getString(R.string.synced) : context.getString(R.string.not_synced))));
    baseViewHolder.setGone(R.id.tvSync, item.getBallSequence() == 0);
    baseViewHolder.addOnClickListener(R.id.ivPlay);
    baseViewHolder.addOnClickListener(R.id.tvSync);
  }
}
