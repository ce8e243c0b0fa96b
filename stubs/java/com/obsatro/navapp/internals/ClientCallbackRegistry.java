// Stand-in for ClientCallbackRegistry of the navigation app's client library (the navigation app is another program on the device; not on Maven Central):
// keeps each call's listener under a new request id until the registry is closed.
package com.obsatro.navapp.internals;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ClientCallbackRegistry {

    private final AtomicInteger nextRequestId = new AtomicInteger(1);
    private final Map<Integer, Object> callbacks = new ConcurrentHashMap<Integer, Object>();

    public int registerCallback(ApiType apiType, Object listener) {
        int requestId = nextRequestId.getAndIncrement();
        callbacks.put(requestId, listener);
        return requestId;
    }

    public Object getCallback(int requestId) {
        return callbacks.get(requestId);
    }

    public void close() {
        callbacks.clear();
    }
}
