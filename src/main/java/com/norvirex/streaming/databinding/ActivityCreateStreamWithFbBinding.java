/*
 * Holds the views of the create-stream-with-Facebook screen, which are looked up once by id when
 * the layout is inflated. The logged-in section is wrapped in its own binding, so its message and
 * start button are reached through layoutLoggedIn. The layout root must be a LinearLayout, because
 * inflate casts it.
 */
package com.norvirex.streaming.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.login.widget.LoginButton;
import com.norvirex.streaming.R;

/** View binding of activity_create_stream_with_fb. */
public final class ActivityCreateStreamWithFbBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final TextView tvChangeChannel;
    public final LoginButton loginButton;
    public final LayoutFbLoggedInBinding layoutLoggedIn;
    public final Button btnContinue;
    public final RecyclerView recyclerView;

    private ActivityCreateStreamWithFbBinding(LinearLayout rootView) {
        this.rootView = rootView;
        toolbar = rootView.findViewById(R.id.toolbar);
        tvChangeChannel = rootView.findViewById(R.id.tvChangeChannel);
        loginButton = rootView.findViewById(R.id.loginButton);
        // The view with id layoutLoggedIn must itself be a LinearLayout, because
        // LayoutFbLoggedInBinding.bind casts it.
        layoutLoggedIn = LayoutFbLoggedInBinding.bind(rootView.findViewById(R.id.layoutLoggedIn));
        btnContinue = rootView.findViewById(R.id.btnContinue);
        recyclerView = rootView.findViewById(R.id.recyclerView);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityCreateStreamWithFbBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller must add getRoot to a window,
        // for example through setContentView.
        return new ActivityCreateStreamWithFbBinding((LinearLayout) inflater.inflate(R.layout.activity_create_stream_with_fb, null, false));
    }
}
