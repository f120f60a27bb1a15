/*
 * A text view that adds nothing to AppCompatTextView, offering the code and layout-inflation
 * constructors.
 */
package com.norvirex.streaming.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextView extends AppCompatTextView {

    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
