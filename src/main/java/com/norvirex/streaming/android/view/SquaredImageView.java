/*
 * An image view whose height is always forced to equal its measured width.
 */
package com.norvirex.streaming.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquaredImageView extends AppCompatImageView {

    public SquaredImageView(Context context) {
        super(context);
    }

    public SquaredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** As high as it is wide. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both sides, so a view laid out 120 px wide also measures
        // 120 px tall.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
