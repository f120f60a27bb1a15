package attrs;

import android.content.Context;

import com.norvirex.streaming.R;
import com.norvirex.streaming.model.PartnershipModel;

import app.adapter.BaseListAdapter;
import app.adapter.BaseViewHolder;

import java.util.List;

/**
 * Partnerships of an innings: both batters with runs (balls) and the partnership total.
 */
public class PartnershipAdapter extends BaseListAdapter<PartnershipModel, BaseViewHolder> {

    public PartnershipAdapter(Context context, List<PartnershipModel> data) {
        super(R.layout.raw_partnership, data);
        mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, PartnershipModel item) {
        helper.setText(R.id.tvPlayerA, item.getPlayerAName() + " " + item.getPlayerARuns() + " (" + item.getPlayerABalls() + ")");
        helper.setText(R.id.tvPlayerB, item.getPlayerBName() + " " + item.getPlayerBRuns() + " (" + item.getPlayerBBalls() + ")");
        helper.setText(R.id.tvTotal, item.getTotalRuns() + " (" + item.getTotalBalls() + ")");
    }
}
