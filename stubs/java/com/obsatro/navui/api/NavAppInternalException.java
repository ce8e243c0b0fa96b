// Stand-in for NavAppInternalException of the navigation app's client library (the navigation app is another program on the device; not on Maven Central):
// an unchecked error inside the client.
package com.obsatro.navui.api;

public class NavAppInternalException extends RuntimeException {

    public NavAppInternalException(String message) {
        super(message);
    }
}
