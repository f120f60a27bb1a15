// Stand-in for the RTMP library's connection callback (com.pedro rtmp, not served on Maven Central).
package com.pedro.rtmp.utils;

public interface ConnectCheckerRtmp {
    void onConnectionStartedRtmp(String rtmpUrl);

    void onConnectionSuccessRtmp();

    void onConnectionFailedRtmp(String reason);

    void onNewBitrateRtmp(long bitrate);

    void onDisconnectRtmp();

    void onAuthErrorRtmp();

    void onAuthSuccessRtmp();
}
