// Stand-in for ApiMessage of the navigation app's client library (the navigation app is another program on the device; not on Maven Central):
// one JSON message between the client and the navigation app.
package com.obsatro.navui.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiMessage {

    private final String json;

    public ApiMessage(String json) {
        this.json = json;
    }

    public JSONObject getObject() {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new NavAppInternalException("Invalid API message: " + json);
        }
    }

    @Override
    public String toString() {
        return json;
    }
}
