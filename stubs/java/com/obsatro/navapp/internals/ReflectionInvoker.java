// Stand-in for ReflectionInvoker of the navigation app's client library (the navigation app is another program on the device; not on Maven Central):
// calls the listener method a reply names ({"requestId": id, "method": name, "args": [...]}) with its arguments.
package com.obsatro.navapp.internals;

import com.obsatro.navui.api.NavAppInternalException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;

public final class ReflectionInvoker {

    private ReflectionInvoker() {
    }

    public static void invokeReply(JSONObject reply, Object callback, int apiLevel) throws Exception {
        String name = reply.getString(ReflectionObjectBuilder.METHOD);
        JSONArray values = reply.optJSONArray(ReflectionObjectBuilder.ARGS);
        Object[] args = new Object[values == null ? 0 : values.length()];
        for (int i = 0; i < args.length; i++) {
            args[i] = values.isNull(i) ? null : values.get(i);
        }
        for (Method method : callback.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.invoke(callback, args);
                return;
            }
        }
        throw new NavAppInternalException("No method " + name + " with " + args.length + " arguments in "
                + callback.getClass().getName());
    }
}
