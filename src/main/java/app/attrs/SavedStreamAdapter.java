package app.attrs;

import com.android.volley.toolbox.ImageLoader;
import com.norvirex.streaming.R;

import app.adapter.BaseListAdapter;
import app.adapter.BaseViewHolder;

import app.ui.AppUtils;
import app.ui.VideoData;

import java.util.List;

/**
 * Binds saved videos, using the description as the title and loading the thumbnail from getUrl().
 */
public class SavedStreamAdapter extends BaseListAdapter<VideoData, BaseViewHolder> {
    public ImageLoader imageLoader;
    public List<VideoData> items;
    public SavedStreamAdapter(int layoutResourceId, List<VideoData> items, ImageLoader imageLoader) {
        super(layoutResourceId, items);
        this.imageLoader =imageLoader;
        this.items=items;
    }

    @Override
    public void convert(BaseViewHolder holder, VideoData item) {
        holder.setText(R.id.tvTitle,item.getDescription());
        // The stream name is always blank.
        holder.setText(R.id.tvStreamName,"");
        AppUtils.loadImage(mContext,item.getUrl(),holder.getView(R.id.thumbnail),false,false,-1,false,null,"","");
        holder.addOnClickListener(R.id.layDelete);
        holder.addOnClickListener(R.id.layResume);

    }
    /**
     * Positions at or past the end of the list are ignored.
     */
    public void removeItem(int pos){
        if(getData().size()>pos) {
            getData().remove(pos);
            notifyItemRemoved(pos);
        }
    }
}
