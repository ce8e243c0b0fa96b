// Stand-in for ApiServiceClient of the navigation app's client library (the navigation app is another program on the device; not on Maven Central).
// The real one binds to the navigation app's service; no navigation app runs on this machine, so a request
// cannot be delivered and is answered with the registered callback's onError().
package com.obsatro.navapp.internals;

import android.content.Context;

import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navui.api.ApiMessage;

public class ApiServiceClient implements RequestClient {

    private ClientRequestCallback callback;

    public ApiServiceClient(Context context, ErrorCallback errorCallback) {
    }

    @Override
    public void init() {
    }

    @Override
    public void registerClientRequestCallback(ClientRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public void close() {
        callback = null;
    }

    @Override
    public void serviceRequest(ApiMessage message) {
        if (callback != null) {
            callback.onError();
        }
    }
}
