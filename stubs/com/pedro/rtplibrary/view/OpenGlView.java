// Stand-in for the RTMP library's camera preview view (com.pedro rtplibrary, not served on Maven Central): a plain SurfaceView holding the current overlay filter.
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

public class OpenGlView extends SurfaceView {
    private BaseFilterRender filter;

    public OpenGlView(Context context) {
        super(context);
    }

    public OpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilter(BaseFilterRender filter) {
        this.filter = filter;
    }

    public BaseFilterRender getFilter() { return filter; }
}
