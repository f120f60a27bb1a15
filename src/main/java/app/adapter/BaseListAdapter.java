package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter with one row layout: convert fills a row's holder from its item.
 */
public abstract class BaseListAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context mContext;
    private final int layoutResId;
    private List<T> data;

    public BaseListAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(VH helper, T item);

    public List<T> getData() {
        return data;
    }

    public void setNewData(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        return (VH) new BaseViewHolder(LayoutInflater.from(mContext).inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        convert(holder, data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
