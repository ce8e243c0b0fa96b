// Stand-in for Firebase Cloud Storage's FirebaseStorage (works only with Google's servers): a bucket kept in a
// folder on this machine, <java.io.tmpdir>/firebase-storage/<bucket host>/ (gs://logs-bucket.example gives
// .../firebase-storage/logs-bucket.example/). See StorageReference.putFile.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class FirebaseStorage {

    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static FirebaseStorage getInstance(String url) {
        String host = Uri.parse(url).getHost();
        File base = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
        return new FirebaseStorage(new File(base, host == null || host.isEmpty() ? url : host));
    }

    public StorageReference getReference() {
        return new StorageReference(root, "");
    }
}
