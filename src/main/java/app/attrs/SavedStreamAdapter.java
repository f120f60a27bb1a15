package app.attrs;

import android.widget.ImageView;

import com.android.volley.toolbox.g_2;
import com.norvirex.streaming.R;

import app.ui.AppUtils;
import app.ui.VideoData;

import java.util.List;

/**
 * Binds saved videos, using the description as the title and loading the thumbnail from getUrl().
 */
public class SavedStreamAdapter extends u3.a_2<VideoData, u3.b_2> {
    public g_2 imageLoader;
    public List<VideoData> items;
    public SavedStreamAdapter(int layoutResourceId, List<VideoData> items, g_2 imageLoader) {
        super(layoutResourceId, items);
        this.imageLoader =imageLoader;
        this.items=items;
    }

    @Override
    public void C(u3.b_2 holder, VideoData item) {
        holder.X(R.id.tvTitle,item.getDescription());
        // The stream name is always blank.
        holder.X(R.id.tvStreamName,"");
        AppUtils.loadImage(u,item.getUrl(),(ImageView)com.norvirex.streaming.R(R.id.thumbnail),false,false,-1,false,null,"","");
        holder.N(R.id.layDelete);
        holder.N(R.id.layResume);

    }
    /**
     * Positions at or past the end of the list are ignored.
     */
    public void removeItem(int pos){
        if(G().size()>pos) {
            G().remove(pos);
            i(pos);
        }
    }
}
