// Stand-in for ErrorCallback of the navigation app's client library (the navigation app is another program on the device; not on Maven Central):
// the error callback ClientInvocationHandler passes to ApiServiceClient (no member is called on it).
package com.obsatro.navapp;

public interface ErrorCallback {
}
