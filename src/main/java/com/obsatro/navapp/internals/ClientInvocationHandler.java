/*
 * Acts as the dynamic-proxy handler that turns calls on API interfaces into asynchronous service
 * requests. Each call must carry a listener argument. invoke registers that listener with
 * mCallbackRegistry under a fresh request id, packs the method and arguments into JSON, and sends
 * the JSON through mServiceClient. Replies arrive through onReply, which looks up the listener by
 * the request id in the JSON and invokes it reflectively. close and onError share the mClosed
 * flag, so only the first of them performs its shutdown, and after that invoke sends nothing.
 */
package com.obsatro.navapp.internals;

import android.content.Context;

import com.obsatro.navapp.Build;
import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navapp.NavAppClient;
import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.api.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ClientInvocationHandler implements InvocationHandler, RequestClient.ClientRequestCallback {

    private static final String TAG = "ClientInvocationHandler";

    private final RequestClient mServiceClient;

    private final ClientCallbackRegistry mCallbackRegistry = new ClientCallbackRegistry();

    private final AtomicBoolean mClosed = new AtomicBoolean(false);

    /**
     * Caches which proxied methods have already had their listener-parameter check run.
     */
    private final Map<Method, Boolean> mListenerCheckDone = new HashMap<Method, Boolean>();

    /**
     * Builds and initialises its own ApiServiceClient before registering for replies; the other
     * constructor takes a client as given and does not call init.
     */
    public ClientInvocationHandler(Context context, ErrorCallback errorCallback) {
        mServiceClient = new ApiServiceClient(context, errorCallback);
        mServiceClient.init();
        mServiceClient.registerClientRequestCallback(this);
    }

    public ClientInvocationHandler(RequestClient serviceClient) {
        mServiceClient = serviceClient;
        mServiceClient.registerClientRequestCallback(this);
    }

    public void close() {
        if (!mClosed.getAndSet(true)) {
            mServiceClient.close();
            mCallbackRegistry.close();
        }
    }
    
    /**
     * Scans NavAppClient's public methods for the first return type that the proxy class can be
     * assigned to, and uses that interface's name; throws if none matches.
     */
    private static String getInterfaceNameFromProxy(Class<?> type){
        Method[] methods = NavAppClient.class.getMethods();
        for (Method method : methods) {
            Class<?> returnType = method.getReturnType();
            if (returnType.isAssignableFrom(type)) {
                return returnType.getName();
            }
        }
        
        throw new NavAppInternalException("NavAppClient does not have a method to return a '"
                + type.getName() + "'");
    }
    
    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        final String mName = m.getName();
        // toString, equals and hashCode are answered locally, so they never reach the service.
        if (mName.equals("toString")){
            return getInterfaceNameFromProxy(proxy.getClass());
        }
        
        if (mName.equals("equals")){
            // Default implementation: only the same instance is equal
            if (args[0] == proxy) {
                return true;
            } else {
                return false;
            }
        }
        
        if (mName.equals("hashCode")){
            // Default implementation
            int result = 17;
            // Yields 527 plus the hash of the interface name.
            result = 31 * result + getInterfaceNameFromProxy(proxy.getClass()).hashCode();
            return result;
        }
        
        // The listener-parameter check runs once per Method, and the entry is recorded before the
        // check.
        if(mListenerCheckDone.get(m) == null || !(mListenerCheckDone.get(m).equals(Boolean.TRUE))) {
            mListenerCheckDone.put(m, Boolean.TRUE);
            if(!checkIfMethodHasListener(m)) {
               throw new NavAppInternalException("Interface (" + mName + ") does not contain a Listener");
            }
        }
        
        // After close or onError, calls are dropped without error and return null.
        if (!mClosed.get()) {
            Object listener = null;
            // Find listener class
            for(Object arg : args) {
                if(arg != null && ReflectionUtils.isListenerClass(arg.getClass())) {
                    listener = arg;
                    break;
                }
            }
            if(listener == null) {
                throw new IllegalArgumentException("Listener must not be null");
            }
            if(!m.isAnnotationPresent(ApiType.class)) {
                throw new NavAppInternalException("API (" + mName + ") is not annotated with an ApiType");
            }

            ApiType annotation = m.getAnnotation(ApiType.class);
            // Registration comes before packing because the returned id goes into the JSON that
            // onReply later uses to find this listener.
            int requestId = this.mCallbackRegistry.registerCallback(annotation, listener);
            JSONObject msg = ReflectionObjectBuilder.packJSONObject(requestId, m, args);
            if (Log.D) {
                Log.d(TAG, "serviceRequest for m[" + mName + "] requestId[" + requestId + "]");
            }
            this.mServiceClient.serviceRequest(new ApiMessage(msg.toString()));
        }
        
        // Results reach the caller only through the listener.
        return null;
    }

    @Override
    public void onReply(ApiMessage message) {
        JSONObject json = message.getObject();
        // The id read here is the key under which invoke registered the listener.
        int requestId = ReflectionUtils.getRequestId(json);
        if (Log.D) {
            Log.d(TAG, "onReply requestId[" + requestId + "]");
        }
        try {
            Object callback = mCallbackRegistry.getCallback(requestId);
            if (callback != null) {
                try {
                    ReflectionInvoker.invokeReply(json, callback, Build.Version.API_LEVEL);
                } catch (Throwable t) {
                    if (ReflectionUtils.isInternalException(t.getClass())) {
                        if (Log.E) {
                            Log.e(TAG, "Internal Error when invoking Reply", t);
                        }
                    }

                    // Any failure while invoking the listener is rethrown as an exception built
                    // from the JSON and the listener class name; internal ones are logged first.
                    throw ReflectionUtils.createExceptionForInvokeError(t, json, callback.getClass()
                            .getName());
                }
            } else {
                if (Log.E) {
                    Log.e(TAG, "  received reply without a client callback registered requestId["
                            + requestId + "]");
                }

                if (Log.JSON && Log.D) {
                    ReflectionUtils.dumpObject(TAG, json);
                }
            }
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onError() {
        // Marks the handler closed so invoke stops sending, and closes the callback registry.
        if (!mClosed.getAndSet(true)) {
            mCallbackRegistry.close();
        }
    }
    
    /**
     * Returns true if any declared parameter type is a listener class, matching the runtime search
     * over arguments in invoke.
     */
    private static boolean checkIfMethodHasListener(final Method method) {
        for(final Class<?> clazz : method.getParameterTypes()) {
            if(ReflectionUtils.isListenerClass(clazz)){
                return true;
            }
        }
        return false;
    }

}
