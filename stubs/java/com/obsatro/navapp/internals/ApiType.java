// Stand-in for ApiType of the navigation app's client library (the navigation app is another program on the device; not on Maven Central):
// marks an API method; ClientInvocationHandler reads it at run time and registers the call's listener with it.
package com.obsatro.navapp.internals;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiType {
}
