// Stand-in for ReflectionObjectBuilder of the navigation app's client library (the navigation app is another program on the device; not on Maven Central):
// packs a call as {"requestId": id, "method": name, "args": [the arguments that are not listeners]}.
package com.obsatro.navapp.internals;

import com.obsatro.navui.api.NavAppInternalException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public final class ReflectionObjectBuilder {

    static final String REQUEST_ID = "requestId";
    static final String METHOD = "method";
    static final String ARGS = "args";

    private ReflectionObjectBuilder() {
    }

    public static JSONObject packJSONObject(int requestId, Method method, Object[] args) {
        try {
            JSONArray values = new JSONArray();
            for (Object arg : args) {
                if (arg == null || !ReflectionUtils.isListenerClass(arg.getClass())) {
                    values.put(JSONObject.wrap(arg));
                }
            }
            return new JSONObject().put(REQUEST_ID, requestId).put(METHOD, method.getName()).put(ARGS, values);
        } catch (JSONException e) {
            throw new NavAppInternalException("Cannot pack " + method.getName() + ": " + e);
        }
    }
}
