package adapter;

import com.norvirex.streaming.R;

import app.adapter.BaseListAdapter;
import app.adapter.BaseViewHolder;
import app.ui.MatchScore;

import java.util.List;

/**
 * Top batters of an innings on the match-summary overlay: name, runs and balls.
 */
public class MatchSummaryBattingAdapter extends BaseListAdapter<MatchScore, BaseViewHolder> {

    public MatchSummaryBattingAdapter(int layoutResId, List<MatchScore> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MatchScore item) {
        helper.setText(R.id.tvName, item.getName());
        helper.setText(R.id.tvScore, String.valueOf(item.getRuns()));
        helper.setText(R.id.tvBalls, "(" + item.getBalls() + ")");
    }
}
