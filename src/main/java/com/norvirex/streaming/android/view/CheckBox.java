/*
 * A check box that adds nothing to AppCompatCheckBox, offering the code and layout-inflation
 * constructors.
 */
package com.norvirex.streaming.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class CheckBox extends AppCompatCheckBox {

    public CheckBox(Context context) {
        super(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
