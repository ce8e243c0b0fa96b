// Stand-in for Firebase Cloud Storage's StorageMetadata (works only with Google's servers): the custom
// metadata CloudStorage sets, and the object's path once stored.
package com.google.firebase.storage;

import java.util.LinkedHashMap;
import java.util.Map;

public class StorageMetadata {

    private final Map<String, String> customMetadata;
    private final String path;

    private StorageMetadata(Map<String, String> customMetadata, String path) {
        this.customMetadata = customMetadata;
        this.path = path;
    }

    StorageMetadata withPath(String path) {
        return new StorageMetadata(customMetadata, path);
    }

    public String getCustomMetadata(String key) {
        return customMetadata.get(key);
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "StorageMetadata{path=" + path + ", customMetadata=" + customMetadata + "}";
    }

    public static class Builder {

        private final Map<String, String> customMetadata = new LinkedHashMap<String, String>();

        public Builder setCustomMetadata(String key, String value) {
            customMetadata.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(customMetadata, null);
        }
    }
}
