/*
 * Declares one callback for the start, progress and end of each phase (server search, ping,
 * download, upload) plus the final result, and one for each of interruption, warning, fatal error
 * and failure to fetch servers.
 */
package com.bradania.android.sdk.Public;

/**
 * Callbacks of SpeedTestRunner, delivered on the main thread. Speeds are in Mb/s, amounts in MB.
 */
public interface SpeedTestListener {
    void onTestStarted();

    void onFindingBestServerStarted();

    void onPingStarted();

    void onPingFinished(int ping, int jitter);

    void onDownloadTestStarted();

    /**
     * Gives percent done, the current speed in Mb/s and the amount moved so far in MB.
     */
    void onDownloadTestProgress(int percent, double speedMbps, double transferredMb);

    void onDownloadTestFinished(double speedMbps);

    void onUploadTestStarted();

    void onUploadTestProgress(int percent, double speedMbps, double transferredMb);

    void onUploadTestFinished(double speedMbps);

    void onTestFinished(SpeedTestResult result);

    void onTestInterrupted(String message);

    void onTestWarning(String message);

    void onTestFatalError(String message);

    void onFetchServerFailed();
}
