// Stand-in for ReflectionUtils of the navigation app's client library (the navigation app is another program on the device; not on Maven Central):
// the reflection helpers ClientInvocationHandler calls.
package com.obsatro.navapp.internals;

import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.api.util.Log;

import org.json.JSONObject;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /** A listener is a type, or implements an interface, whose name ends in "Listener". */
    public static boolean isListenerClass(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().endsWith("Listener")) {
                return true;
            }
            for (Class<?> i : c.getInterfaces()) {
                if (isListenerClass(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int getRequestId(JSONObject json) {
        return json.optInt(ReflectionObjectBuilder.REQUEST_ID, -1);
    }

    public static boolean isInternalException(Class<?> type) {
        return NavAppInternalException.class.isAssignableFrom(type);
    }

    public static RuntimeException createExceptionForInvokeError(Throwable t, JSONObject json, String callbackClassName) {
        RuntimeException e = new NavAppInternalException("Error invoking reply " + json + " on " + callbackClassName + ": " + t);
        e.initCause(t);
        return e;
    }

    public static void dumpObject(String tag, JSONObject json) {
        Log.d(tag, json.toString());
    }
}
