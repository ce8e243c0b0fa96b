// Stand-in for Firebase Cloud Storage's StorageReference (works only with Google's servers): a path in the
// local bucket folder of FirebaseStorage. putFile really copies the file there, under its path (for example
// <java.io.tmpdir>/firebase-storage/logs-bucket.example/EfiV1Logs/<dd-MM-yyyy>/<id>.zip), before it returns.
// As in the bucket, the object appears only once it is whole.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        // Joins with a plain slash and removes no extra slashes, unlike Firebase, which strips
        // leading, trailing and doubled slashes from the child path.
        return new StorageReference(root, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Copies the file (a file: or content: Uri) to the bucket folder; the task has already ended. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        File target = new File(root, path);
        try {
            target.getParentFile().mkdirs();
            InputStream in = ActivityThread.currentApplication().getContentResolver().openInputStream(uri);
            File part = new File(target.getPath() + ".part");
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                out.close();
                part.renameTo(target);
            } finally {
                in.close();
                out.close();
            }
            return new UploadTask(new UploadTask.TaskSnapshot(metadata.withPath(path)), null);
        } catch (Exception e) {
            return new UploadTask(null, e);
        }
    }
}
