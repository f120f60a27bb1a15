package adapter;

import com.norvirex.streaming.R;

import app.adapter.BaseListAdapter;
import app.adapter.BaseViewHolder;
import app.ui.AppUtils;
import app.ui.InningsData;

import java.util.List;

/**
 * Top bowlers of an innings on the match-summary overlay: name, wickets-runs and overs (balls for
 * The Hundred).
 */
public class MatchSummaryBowlingAdapter extends BaseListAdapter<InningsData, BaseViewHolder> {
    private final String matchType;

    public MatchSummaryBowlingAdapter(int layoutResId, List<InningsData> data, String matchType) {
        super(layoutResId, data);
        this.matchType = matchType;
    }

    @Override
    protected void convert(BaseViewHolder helper, InningsData item) {
        helper.setText(R.id.tvName, item.getName());
        helper.setText(R.id.tvScore, item.getWickets() + "-" + item.getRuns());
        helper.setText(R.id.tvBalls, "(" + (AppUtils.isTheHundred(matchType) ? item.getBalls() : item.getOvers()) + ")");
    }
}
