// Stand-in for the RTMP library's image overlay filter (com.pedro encoder, not served on Maven Central).
package com.pedro.encoder.input.gl.render.filters.object;

import android.graphics.Bitmap;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

public class ImageObjectFilterRender extends BaseFilterRender {
    private Bitmap image;

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Bitmap getImage() { return image; }
}
