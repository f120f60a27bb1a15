package app.attrs;

import app.adapter.BaseListAdapter;
import app.adapter.BaseViewHolder;
import android.app.Activity;

import com.norvirex.streaming.R;

import app.ui.AppUtils;
import app.ui.InningsData;

import java.util.ArrayList;

/**
 * Binds InningsData rows; matchType is fixed at construction, so every row takes the same branch
 * below.
 */
public class BowlingAdapter extends BaseListAdapter<InningsData, BaseViewHolder> {
    public Activity activity;
    public ArrayList<InningsData> items;
    public String matchType;

    public BowlingAdapter(int layoutResourceId, ArrayList<InningsData> items, Activity activity, String matchType) {
        super(layoutResourceId, items);
        this.activity = activity;
        this.items = items;
        this.matchType = matchType;
    }

    @Override
    protected void convert(BaseViewHolder helper, InningsData item) {

        helper.setText(R.id.tvName, item.getName());
        // For The Hundred, the overs column shows the balls instead of the overs.
        helper.setText(R.id.tvOvers, AppUtils.isTheHundred(matchType) ? item.getBalls() : item.getOvers());
        helper.setText(R.id.tvMaiden, "" + item.getMaidens());
        helper.setText(R.id.tvRuns, "" + item.getRuns());
        helper.setText(R.id.tvWickets, "" + item.getWickets());
    }
}
