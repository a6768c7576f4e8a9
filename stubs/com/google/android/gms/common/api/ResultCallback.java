// Stand-in for Google Play services sign-in, a service this plug-in cannot reach here.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
