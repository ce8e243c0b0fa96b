// Stand-in for NavAppClient of the navigation app's client library (the navigation app is another program on the device; not on Maven Central):
// ClientInvocationHandler looks up the API interfaces its methods return; this stand-in offers none.
package com.obsatro.navapp;

public interface NavAppClient {
}
