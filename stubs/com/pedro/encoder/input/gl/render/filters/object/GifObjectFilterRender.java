// Stand-in for the RTMP library's animated overlay filter (com.pedro encoder, not served on Maven Central).
package com.pedro.encoder.input.gl.render.filters.object;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

import java.io.IOException;
import java.io.InputStream;

public class GifObjectFilterRender extends BaseFilterRender {
    private byte[] gif;

    public void setGif(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            // Keeps the raw bytes undecoded and closes the stream.
            gif = in.readAllBytes();
        }
    }

    public byte[] getGif() { return gif; }
}
