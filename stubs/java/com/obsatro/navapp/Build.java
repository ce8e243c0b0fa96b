// Stand-in for Build of the navigation app's client library (the navigation app is another program on the device; not on Maven Central):
// the client API level ClientInvocationHandler hands to ReflectionInvoker.
package com.obsatro.navapp;

public final class Build {

    private Build() {
    }

    public static final class Version {

        public static final int API_LEVEL = 1;

        private Version() {
        }
    }
}
