// Stand-in for the RTMP library's camera publisher (com.pedro rtplibrary, not served on Maven Central): no camera or encoder; publishing opens a TCP connection to the rtmp URL's host and port and reports through the callback.
package com.pedro.rtplibrary.rtmp;

import android.net.Uri;
import android.view.MotionEvent;

import com.pedro.encoder.input.video.CameraOpenException;
import com.pedro.rtmp.utils.ConnectCheckerRtmp;
import com.pedro.rtplibrary.view.OpenGlView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class RtmpCamera1 {
    private final OpenGlView view;
    private final ConnectCheckerRtmp checker;
    private volatile Socket socket;
    private volatile boolean streaming;
    private String recordPath;
    private boolean audioEnabled = true, frontCamera, onPreview = true;
    private int zoom;

    public RtmpCamera1(OpenGlView openGlView, ConnectCheckerRtmp connectChecker) {
        view = openGlView;
        checker = connectChecker;
    }

    public void setLogs(boolean enable) {
    }

    public boolean prepareAudio() {
        return true;
    }

    public boolean prepareVideo(int width, int height, int bitrate) {
        return width > 0 && height > 0 && bitrate > 0;
    }

    public void startStream(final String url) {
        streaming = true;
        new Thread(() -> {
            checker.onConnectionStartedRtmp(url);
            Uri uri = Uri.parse(url);
            Socket s = new Socket();
            try {
                // Success here means only that the port took a TCP connection: no RTMP handshake,
                // authentication callbacks or media follow, unlike the library.
                s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 1935), 10000);
                socket = s;
                checker.onConnectionSuccessRtmp();
            } catch (Exception e) {
                streaming = false;
                checker.onConnectionFailedRtmp(String.valueOf(e.getMessage()));
            }
        }, "rtmp-connect").start();
    }

    public void stopStream() {
        boolean was = streaming;
        streaming = false;
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        if (was) checker.onDisconnectRtmp();
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void startRecord(String path) throws IOException {
        File file = new File(path);
        // Creates an empty file; nothing is ever written to it, unlike the library's recorder.
        if (!file.exists() && !file.createNewFile()) throw new IOException("Can't create " + path);
        recordPath = path;
    }

    public void stopRecord() {
        // The path stays readable through getRecordPath() after the recording stops.
        if (recordPath != null) lastRecordPath = recordPath;
        recordPath = null;
    }

    private String lastRecordPath;

    public String getRecordPath() {
        return recordPath != null ? recordPath : lastRecordPath;
    }

    public boolean isRecording() {
        return recordPath != null;
    }

    public void switchCamera() throws CameraOpenException {
        frontCamera = !frontCamera;
    }

    public void disableAudio() {
        audioEnabled = false;
    }

    public void enableAudio() {
        audioEnabled = true;
    }

    public void setZoom(MotionEvent event) {
        // Counts any multi-touch event as one zoom step; no camera is actually zoomed.
        if (event.getPointerCount() > 1) zoom++;
    }

    public void zoomIn() {
        zoom++;
    }

    public void zoomOut() {
        if (zoom > 0) zoom--;
    }

    public void stopPreview() {
        onPreview = false;
    }

    public OpenGlView getGlInterface() {
        return view;
    }
}
