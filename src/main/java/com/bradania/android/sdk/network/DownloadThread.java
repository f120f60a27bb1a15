/*
 * Downloads a URL with HTTP GET on its own thread, counts the bytes as they arrive, and repeats
 * the request until it is stopped. Another thread reads bytesRead and totalBytes while it runs,
 * sets stopped to end it, and polls isFinished to learn when the connection is closed. When a
 * response carries a CF-Cache-Status header, its value is appended to the shared
 * CacheStatusLog.statuses string.
 */
package com.bradania.android.sdk.network;

import com.bradania.android.sdk.core.CacheStatusLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class DownloadThread extends Thread {
    private String url;
    private boolean finished = false;
    private int threadId = 0;

    /**
     * Counts bytes since the last resetBytesRead call, so a caller can sample the amount per
     * interval; totalBytes keeps the running sum across resets and repeats.
     */
    public long bytesRead = 0;
    /**
     * The controlling thread sets this to end the read loop; volatile so the running thread sees
     * the change.
     */
    public volatile Boolean stopped;
    public long totalBytes = 0;
    public String cacheStatus = "";
    private boolean stopEarly = false;

    public DownloadThread(int threadId, String url) {
        this.threadId = threadId;
        this.url = url;
        this.stopped = false;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void resetBytesRead() {
        this.bytesRead = 0;
    }

    @Override
    public void run() {

        try {
            URL url = new URL(this.url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Connection", "close");

            try {
                // Asking for a header makes the connection send the request and read the response
                // headers; a null or empty value is not logged.
                this.cacheStatus = urlConnection.getHeaderField("CF-Cache-Status");
                if (this.cacheStatus != null && !this.cacheStatus.isEmpty()) {
                    CacheStatusLog.statuses += this.cacheStatus + ";";
                }
            } catch (Exception ignore) {
            }

            try {
                InputStream in = urlConnection.getInputStream();
                int bufferSize = 4096;
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                while ((len = in.read(buffer)) != -1) {
                    this.bytesRead += len;
                    this.totalBytes += len;

                    if (this.stopEarly && this.bytesRead >= bufferSize) {
                        this.stopped = true;
                    }

                    if (this.stopped) break;
                }

                // Stream ended before the thread was stopped: request again with a changed URL
                if (!this.stopped) {
                    // A thread with id -1 makes only one request: the throw skips the repeat and
                    // goes straight to the finally block.
                    if (threadId == -1) {
                        throw new Exception("RECURSIVE CALL FOR -1 THREAD");
                    } else {
                        // Adds a random number from 0 to 99, so a URL ending in "bin" becomes, for
                        // example, "bin42", and each repeat adds more digits; run then recurses on
                        // the same thread with a new connection.
                        this.url = this.url + new Random().nextInt(100);
                        this.run();
                    }
                }
            } catch (Exception ignore) {
            } finally {
                urlConnection.disconnect();
                this.finished = true;
            }
        } catch (Exception ignore) {
        }
    }
}
