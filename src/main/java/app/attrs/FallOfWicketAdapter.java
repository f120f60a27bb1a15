package app.attrs;

import android.app.Activity;

import com.norvirex.streaming.R;

import app.ui.InningsData;

import java.util.ArrayList;

public class FallOfWicketAdapter extends u3.a_2<InningsData, u3.b_2> {
    public Activity activity;
    public ArrayList<InningsData> items;

    public FallOfWicketAdapter(int layoutResourceId, ArrayList<InningsData> items, Activity activity) {
        super(layoutResourceId,items);
        this.activity = activity;
        this.items=items;
    }

    @Override
    public void C(u3.b_2 helper, InningsData item) {

        // Concatenating with "" turns each value into text; no -1 sentinel is checked, so -1
        // prints as "-1".
        helper.X(R.id.tvWicketNumber,""+item.getMaxOvers());
        helper.X(R.id.tvRun, ""+item.getOversBowled());


    }
}
