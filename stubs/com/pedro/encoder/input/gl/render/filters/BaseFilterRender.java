// Stand-in for the RTMP library's GPU filter base (com.pedro encoder, not served on Maven Central): keeps what an overlay is and where it goes.
package com.pedro.encoder.input.gl.render.filters;

import com.pedro.encoder.utils.gl.TranslateTo;

public class BaseFilterRender {
    private float scaleX = 100f, scaleY = 100f;
    private TranslateTo position = TranslateTo.CENTER;

    /**
     * Only stored here; the library applies scale and position when it draws the overlay.
     */
    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void setPosition(TranslateTo position) {
        this.position = position;
    }

    public float getScaleX() { return scaleX; }

    public float getScaleY() { return scaleY; }

    public TranslateTo getPosition() { return position; }
}
