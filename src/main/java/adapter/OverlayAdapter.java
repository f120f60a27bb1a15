package adapter;

import android.content.Context;

import com.norvirex.streaming.R;
import com.norvirex.streaming.model.OverlayItem;

import app.adapter.BaseListAdapter;
import app.adapter.BaseViewHolder;

import java.util.List;

/**
 * The overlay menu: one row per overlay (icon and name); a tap on the name is a child click.
 */
public class OverlayAdapter extends BaseListAdapter<OverlayItem, BaseViewHolder> {

    public OverlayAdapter(Context context, List<OverlayItem> data) {
        super(R.layout.raw_overlay_option, data);
        mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, OverlayItem item) {
        helper.setText(R.id.tvName, item.getName());
        helper.setImageResource(R.id.ivIcon, item.getResourceId());
        helper.addOnClickListener(R.id.tvName);
    }
}
