/*
 * Holds the message text and start button of the logged-in section, which are looked up by id
 * inside a LinearLayout root.
 */
package com.norvirex.streaming.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvirex.streaming.R;

/** View binding of layout_fb_logged_in. */
public final class LayoutFbLoggedInBinding {
    private final LinearLayout rootView;
    public final TextView tvMessage;
    public final Button btnStart;

    private LayoutFbLoggedInBinding(LinearLayout rootView) {
        this.rootView = rootView;
        tvMessage = rootView.findViewById(R.id.tvMessage);
        btnStart = rootView.findViewById(R.id.btnStart);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static LayoutFbLoggedInBinding bind(View view) {
        // Casts the given view, so a view that is not a LinearLayout throws ClassCastException.
        return new LayoutFbLoggedInBinding((LinearLayout) view);
    }
}
