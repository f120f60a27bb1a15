package app.attrs;

import android.app.Activity;

import com.norvirex.streaming.R;

import app.ui.MatchScore;

import java.util.ArrayList;

/**
 * Binds MatchScore rows; the items field keeps the same list reference that is passed to the
 * superclass.
 */
public class BattingAdapter extends u3.a_2<MatchScore, u3.b_2> {
    public Activity activity;
    public ArrayList<MatchScore> items;

    public BattingAdapter(int layoutResourceId, ArrayList<MatchScore> items, Activity activity) {
        super(layoutResourceId,items);
        this.activity = activity;
        this.items=items;
    }

    @Override
    public void C(u3.b_2 helper, MatchScore item) {
        helper.X(R.id.tvName,item.getTeamName());
        helper.X(R.id.tvOutType,item.getTeamCode());
        // A value of -1 means no figure and shows blank; any other value, 0 included, is printed,
        // e.g. 0 shows "0".
        helper.X(R.id.tvRun,item.getFours()==-1?"":""+item.getFours());
        helper.X(R.id.tvBall,item.getSixes()==-1?"":""+item.getSixes());
        // "not out" matches in any letter case and gets the dark style; a null team code would
        // throw here.
        if(item.getTeamCode().equalsIgnoreCase("not out")){
            helper.T(R.id.lnr_main, R.drawable.dark_gradient);
            helper.Y(R.id.tvName, z.a_2.c(activity, R.color.white));
            helper.Y(R.id.tvOutType, z.a_2.c(activity, R.color.white));
            helper.Y(R.id.tvRun, z.a_2.c(activity, R.color.white));
            helper.Y(R.id.tvBall, z.a_2.c(activity, R.color.white));
        }
        else {
            helper.T(R.id.lnr_main, R.drawable.white_gradient);
            helper.Y(R.id.tvName, z.a_2.c(activity, R.color.black_text));
            helper.Y(R.id.tvOutType, z.a_2.c(activity, R.color.black_text));
            helper.Y(R.id.tvRun, z.a_2.c(activity, R.color.black_text));
            helper.Y(R.id.tvBall, z.a_2.c(activity, R.color.black_text));
        }
    }
}
