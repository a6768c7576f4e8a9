// Stand-in for Google Play services sign-in, a service this plug-in cannot reach here.
// A result that is already known: the callback gets it at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
