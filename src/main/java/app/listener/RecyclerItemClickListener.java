package app.listener;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;
import app.adapter.BaseViewHolder;

/**
 * Added to a RecyclerView of a BaseListAdapter: a tap on a row's child view named by
 * addOnClickListener goes to onItemChildClick, a tap elsewhere on the row to onItemClick, a long
 * press on the row to onItemLongClick.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private RecyclerView recyclerView;
    private GestureDetector gestureDetector;

    public void onItemClick(BaseListAdapter adapter, View view, int position) {
    }

    public void onItemChildClick(BaseListAdapter adapter, View view, int position) {
    }

    public void onItemLongClick(BaseListAdapter adapter, View view, int position) {
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (gestureDetector == null) {
            recyclerView = rv;
            gestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    return dispatch(event, false);
                }

                @Override
                public void onLongPress(MotionEvent event) {
                    dispatch(event, true);
                }
            });
        }
        gestureDetector.onTouchEvent(e);
        return false;
    }

    private boolean dispatch(MotionEvent e, boolean longPress) {
        View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (row == null || !(recyclerView.getAdapter() instanceof BaseListAdapter))
            return false;
        BaseViewHolder holder = (BaseViewHolder) recyclerView.getChildViewHolder(row);
        BaseListAdapter adapter = (BaseListAdapter) recyclerView.getAdapter();
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION)
            return false;
        for (int viewId : holder.getChildClickViewIds()) {
            View child = holder.getView(viewId);
            if (child == null || !child.isShown())
                continue;
            Rect rect = new Rect();
            child.getDrawingRect(rect);
            recyclerView.offsetDescendantRectToMyCoords(child, rect);
            if (rect.contains((int) e.getX(), (int) e.getY())) {
                if (!longPress)
                    onItemChildClick(adapter, child, position);
                return true;
            }
        }
        if (longPress)
            onItemLongClick(adapter, row, position);
        else
            onItemClick(adapter, row, position);
        return true;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
