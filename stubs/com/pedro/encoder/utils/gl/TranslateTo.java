// Stand-in for the RTMP library's overlay positions (com.pedro encoder, not served on Maven Central).
package com.pedro.encoder.utils.gl;

public enum TranslateTo {
    CENTER, LEFT, RIGHT, TOP, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
