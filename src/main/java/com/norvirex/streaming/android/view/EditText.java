/*
 * A text field that adds nothing to AppCompatEditText, offering the code and layout-inflation
 * constructors.
 */
package com.norvirex.streaming.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditText extends AppCompatEditText {

    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
