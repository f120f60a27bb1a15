// Stand-in for Play services' OptionalPendingResult: a result ready now or handed to its callback later.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R extends Result> {
    private R result;
    private ResultCallback<? super R> callback;

    public boolean isDone() { return result != null; }

    /**
     * Null if not done; Play services' get blocks instead.
     */
    public R get() { return result; }

    public void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        if (result != null) callback.onResult(result);
    }

    public void setResult(R result) {
        this.result = result;
        if (callback != null) callback.onResult(result);
    }
}
