/*
 * Outcome of a server lookup: untyped success data the caller casts, or a failure message.
 */
package com.bradania.android.sdk.network.request;

public interface ServerLookupCallback {
    void onSuccess(Object data);

    void onFailure(String message);
}
