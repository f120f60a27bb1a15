package app.attrs;

import app.adapter.BaseListAdapter;
import app.adapter.BaseViewHolder;
import androidx.core.content.ContextCompat;
import android.app.Activity;

import com.norvirex.streaming.R;

import app.ui.MatchScore;

import java.util.ArrayList;

/**
 * Binds MatchScore rows; the items field keeps the same list reference that is passed to the
 * superclass.
 */
public class BattingAdapter extends BaseListAdapter<MatchScore, BaseViewHolder> {
    public Activity activity;
    public ArrayList<MatchScore> items;

    public BattingAdapter(int layoutResourceId, ArrayList<MatchScore> items, Activity activity) {
        super(layoutResourceId,items);
        this.activity = activity;
        this.items=items;
    }

    @Override
    protected void convert(BaseViewHolder helper, MatchScore item) {
        helper.setText(R.id.tvName,item.getName());
        helper.setText(R.id.tvOutType,item.getHowToOut());
        // A value of -1 means no figure and shows blank; any other value, 0 included, is printed,
        // e.g. 0 shows "0".
        helper.setText(R.id.tvRun,item.getRuns()==-1?"":""+item.getRuns());
        helper.setText(R.id.tvBall,item.getBalls()==-1?"":""+item.getBalls());
        // "not out" matches in any letter case and gets the dark style; a null out type would
        // throw here.
        if(item.getHowToOut().equalsIgnoreCase("not out")){
            helper.setBackgroundRes(R.id.lnr_main, R.drawable.dark_gradient);
            helper.setTextColor(R.id.tvName, ContextCompat.getColor(activity, R.color.white));
            helper.setTextColor(R.id.tvOutType, ContextCompat.getColor(activity, R.color.white));
            helper.setTextColor(R.id.tvRun, ContextCompat.getColor(activity, R.color.white));
            helper.setTextColor(R.id.tvBall, ContextCompat.getColor(activity, R.color.white));
        }
        else {
            helper.setBackgroundRes(R.id.lnr_main, R.drawable.white_gradient);
            helper.setTextColor(R.id.tvName, ContextCompat.getColor(activity, R.color.black_text));
            helper.setTextColor(R.id.tvOutType, ContextCompat.getColor(activity, R.color.black_text));
            helper.setTextColor(R.id.tvRun, ContextCompat.getColor(activity, R.color.black_text));
            helper.setTextColor(R.id.tvBall, ContextCompat.getColor(activity, R.color.black_text));
        }
    }
}
