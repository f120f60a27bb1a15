package app.attrs;

import android.app.Activity;

import com.norvirex.streaming.R;

import app.ui.AppUtils;
import app.ui.InningsData;

import java.util.ArrayList;

/**
 * Binds InningsData rows; matchType is fixed at construction, so every row takes the same branch
 * below.
 */
public class BowlingAdapter extends u3.a_2<InningsData, u3.b_2> {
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
    public void C(u3.b_2 helper, InningsData item) {

        helper.X(R.id.tvName, item.getBattingTeam());
        // For The Hundred, the overs column shows getStatus() instead of getBowlingTeam().
        helper.X(R.id.tvOvers, AppUtils.isTheHundred(matchType) ? item.getStatus() : item.getBowlingTeam());
        helper.X(R.id.tvMaiden, "" + item.getBattingTeamScore());
        helper.X(R.id.tvRuns, "" + item.getOversBowled());
        helper.X(R.id.tvWickets, "" + item.getMaxOvers());
    }
}
