// Stand-in for Firebase Instance ID's InstanceIdResult (works only with Google's servers): the token that
// GCM.register reads.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
