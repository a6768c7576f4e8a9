// Stand-in for Google Play services sign-in, a service this plug-in cannot reach here.
// A client of Play services built with the APIs it uses and their options. Connecting is Play
// services' part: here a failure reaches the auto-managed listener only from whoever plays them.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    private final Map<Api<?>, Object> options;

    GoogleApiClient(Map<Api<?>, Object> options) {
        this.options = options;
    }

    /** The options the client was built with for api, or null when it lacks that API. */
    public Object getOptions(Api<?> api) {
        return options.get(api);
    }

    public static final class Builder {

        private final Map<Api<?>, Object> options = new HashMap<>();

        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O apiOptions) {
            options.put(api, apiOptions);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(options);
        }
    }
}
