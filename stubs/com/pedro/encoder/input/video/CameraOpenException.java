// Stand-in for the RTMP library's camera error (com.pedro encoder, not served on Maven Central).
package com.pedro.encoder.input.video;

public class CameraOpenException extends RuntimeException {
    public CameraOpenException(String message) {
        super(message);
    }
}
