/*
 * A radio button that adds nothing to AppCompatRadioButton, offering only the code and
 * layout-inflation constructors.
 */
package com.norvirex.streaming.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

public class RadioButton extends AppCompatRadioButton {

    public RadioButton(Context context) {
        super(context);
    }

    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
