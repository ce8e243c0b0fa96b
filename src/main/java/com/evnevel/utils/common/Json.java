/*
 * Thin Gson wrappers. serialize uses default settings, serializeWithExclude writes only @Expose
 * fields, and deserialize builds the given class from JSON.
 */
package com.evnevel.utils.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Json {
    public static String serialize(Object object) {
        return new Gson().toJson(object);
    }

    public static String serializeWithExclude(Object object) {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(object);
    }

    public static Object deserialize(String json,Class clase){
        return new Gson().fromJson(json,clase);
    }
}
