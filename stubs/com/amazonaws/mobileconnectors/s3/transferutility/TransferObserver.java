// Stand-in for the AWS Android SDK (not served): watches one upload and hands its events to the listener on the main thread.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;

public class TransferObserver {
    private final int id;
    private final String key;
    private final long bytesTotal;
    private final Handler mainHandler;
    private volatile TransferListener listener;

    TransferObserver(int id, String key, long bytesTotal, Handler mainHandler) {
        this.id = id;
        this.key = key;
        this.bytesTotal = bytesTotal;
        this.mainHandler = mainHandler;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    public String getKey() {
        return key;
    }

    void changeState(TransferState state) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onStateChanged(id, state);
            }
        });
    }

    void progress(long bytesCurrent) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onProgressChanged(id, bytesCurrent, bytesTotal);
            }
        });
    }

    void fail(Exception ex) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onError(id, ex);
            }
        });
        changeState(TransferState.FAILED);
    }
}
