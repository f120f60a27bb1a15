package com.bradania.android.sdk.network.request;

public interface ResultCallback2 {
    void onSuccess(Object data);

    void onFailure(String message);
}
