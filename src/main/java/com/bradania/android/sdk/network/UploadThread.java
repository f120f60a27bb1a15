/*
 * Uploads generated data with HTTP POST on its own thread, counts the bytes written, and starts a
 * new request each time one completes until stopped is set. Callers sample bytesWritten, clear it
 * with resetBytesWritten, read the cumulative totalBytes, and poll isFinished to see when the
 * connection is closed.
 */
package com.bradania.android.sdk.network;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;

public class UploadThread extends Thread {

    private String url;
    private int threadId = 0;
    /**
     * Another thread sets this to end the write loop after the current 4096-byte chunk; volatile
     * so the change is seen.
     */
    public volatile Boolean stopped;
    public long bytesWritten = 0;
    public long totalBytes = 0;
    private boolean stopEarly = false;
    private boolean finished = false;

    /**
     * One generator is shared by every instance and is used only to pick payload characters.
     */
    private static SecureRandom random = new SecureRandom();

    public UploadThread(int threadId, String url) {
        this.threadId = threadId;
        this.url = url;
        this.stopped = false;
    }

    public void resetBytesWritten() {
        this.bytesWritten = 0;
    }

    public boolean isFinished() {
        return this.finished;
    }

    @Override
    public void run() {

        try {
            URL url = new URL(this.url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setUseCaches(false);
            // Chunked streaming sends the body in 4096-byte chunks as it is written, so the
            // connection does not buffer the whole body of up to 200 MiB before sending.
            urlConnection.setChunkedStreamingMode(4096);
            urlConnection.setRequestProperty("Connection", "close");

            try {

                OutputStream out = urlConnection.getOutputStream();

                // One random 4096-character payload is built for each request and written again
                // and again; all its characters are ASCII, so getBytes yields 4096 bytes under
                // common charsets such as UTF-8.
                byte[] buffer = randomString(4096).getBytes();
                // 200 * 1024 * 1024 = 209,715,200 bytes, or 51,200 writes per request.
                int max = 200 * 1024 * 1024;
                long requestBytes = 0;
                while (requestBytes < max) {
                    out.write(buffer, 0, 4096);
                    out.flush();
                    this.bytesWritten += 4096;
                    requestBytes += 4096;
                    this.totalBytes += 4096;
                    if (this.stopEarly && this.bytesWritten >= 4096) {
                        this.stopped = true;
                    }
                    if (this.stopped) {
                        break;
                    }
                }

                // Upload ended before the thread was stopped: send again with a changed URL
                if (!this.stopped) {
                    // Thread id -1 sends only one request; the exception skips the repeat and runs
                    // the finally block.
                    if (threadId == -1) {
                        throw new Exception("RECURSIVE CALL FOR -1 THREAD");
                    } else {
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

    /**
     * Builds a string of len characters, each drawn uniformly from the 62 digits and letters
     * through nextInt(62).
     */
    private String randomString(int len) {
        String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(random.nextInt(AB.length())));
        return sb.toString();
    }
}
