package app.attrs;

import app.adapter.BaseListAdapter;
import app.adapter.BaseViewHolder;
import android.app.Activity;

import com.norvirex.streaming.R;

import app.ui.InningsData;

import java.util.ArrayList;

public class FallOfWicketAdapter extends BaseListAdapter<InningsData, BaseViewHolder> {
    public Activity activity;
    public ArrayList<InningsData> items;

    public FallOfWicketAdapter(int layoutResourceId, ArrayList<InningsData> items, Activity activity) {
        super(layoutResourceId,items);
        this.activity = activity;
        this.items=items;
    }

    @Override
    protected void convert(BaseViewHolder helper, InningsData item) {

        // Concatenating with "" turns each value into text; no -1 sentinel is checked, so -1
        // prints as "-1".
        helper.setText(R.id.tvWicketNumber,""+item.getWickets());
        helper.setText(R.id.tvRun, ""+item.getRuns());


    }
}
