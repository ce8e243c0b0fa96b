// Stand-in for RequestClient of the navigation app's client library (the navigation app is another program on the device; not on Maven Central):
// the channel ClientInvocationHandler sends requests through and gets replies from.
package com.obsatro.navapp.internals;

import com.obsatro.navui.api.ApiMessage;

public interface RequestClient {

    void init();

    void registerClientRequestCallback(ClientRequestCallback callback);

    void close();

    void serviceRequest(ApiMessage message);

    interface ClientRequestCallback {

        void onReply(ApiMessage message);

        void onError();
    }
}
