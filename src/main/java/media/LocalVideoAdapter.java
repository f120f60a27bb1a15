/*
 * Binds each path string in the adapter's data list to a row and shows only the file name. The
 * share and delete buttons are registered as child clicks for the caller to handle. removeItem
 * removes a row from that same list and animates it out.
 */
package media;

import android.content.Context;

import app.adapter.BaseListAdapter;
import app.adapter.BaseViewHolder;

import com.norvirex.streaming.R;

import java.io.File;
import java.util.List;

/**
 * The match's local video files by path: each row shows the file name with its share and delete
 * buttons.
 */
public class LocalVideoAdapter extends BaseListAdapter<String, BaseViewHolder> {
    public Context context;

    public LocalVideoAdapter(Context context, List<String> videoPaths) {
        super(R.layout.raw_local_video, videoPaths);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder holder, String videoPath) {
        // getName returns the last path segment, so "/v/a.mp4" shows as "a.mp4"; building the File
        // object opens nothing on disk.
        holder.setText(R.id.tvVideoName, new File(videoPath).getName());
        holder.addOnClickListener(R.id.btnShare);
        holder.addOnClickListener(R.id.btnDelete);
    }

    public void removeItem(int pos) {
        // Positions at or past the end are ignored.
        if (getData().size() > pos) {
            getData().remove(pos);
            // The adapter is told the row is gone only after the list has shrunk, so its item
            // count and the list agree during the animation.
            notifyItemRemoved(pos);
        }
    }
}
