/*
 * Binds five views of the web ticker screen onto StreamingWebTickerActivity fields in the
 * constructor, and unbind undoes the binding by clearing the activity reference and then each of
 * those five fields.
 */
package com.norvirex.streaming;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.norvirex.streaming.android.view.TextView;

public class StreamingWebTickerActivity_ViewBinding implements Unbinder {
    public StreamingWebTickerActivity target;

    public StreamingWebTickerActivity_ViewBinding(StreamingWebTickerActivity target, View source) {
        this.target = target;

        target.tvPoorConnection = Utils.findRequiredViewAsType(source, R.id.tvPoorConnection, "field 'tvPoorConnection'", TextView.class);
        target.btnScore = Utils.findRequiredViewAsType(source, R.id.btnScore, "field 'btnScore'", Button.class);
        target.webTicker = Utils.findRequiredViewAsType(source, R.id.webTicker, "field 'webTicker'", WebView.class);
        target.ivLogo = Utils.findRequiredViewAsType(source, R.id.ivLogo, "field 'ivLogo'", ImageView.class);
        // The switch is the androidx SwitchCompat class, so the view at this id must be of that
        // type or a subclass of it.
        target.switchShoFullSponsors = Utils.findRequiredViewAsType(source, R.id.switchShoFullSponsors, "field 'switchShoFullSponsors'", SwitchCompat.class);
    }

    @Override
    public void unbind() {
        StreamingWebTickerActivity target = this.target;
        // The local copy and the null check make a second unbind call fail at once with
        // IllegalStateException, because the first call has already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.tvPoorConnection = null;
        target.btnScore = null;
        target.webTicker = null;
        target.ivLogo = null;
        target.switchShoFullSponsors = null;
    }
}
