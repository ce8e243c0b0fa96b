// Stand-in for Firebase Cloud Storage's UploadTask (works only with Google's servers): an upload that has
// already ended when StorageReference.putFile returns it (the file is copied by then). It extends the real
// com.google.android.gms.tasks.Task; success and failure listeners run at once, on the caller's thread.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    private final TaskSnapshot snapshot;
    private final Exception exception;

    UploadTask(TaskSnapshot snapshot, Exception exception) {
        this.snapshot = snapshot;
        this.exception = exception;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public boolean isSuccessful() {
        return exception == null;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public TaskSnapshot getResult() {
        if (exception != null) {
            throw new RuntimeExecutionException(exception);
        }
        return snapshot;
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        if (exception == null) {
            listener.onSuccess(snapshot);
        }
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        // The executor is ignored and the listener runs at once; the real Task posts the listener
        // to that executor.
        return addOnSuccessListener(listener);
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        // The activity is ignored; the real Task also removes the listener when the activity
        // stops.
        return addOnSuccessListener(listener);
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }

    public static class TaskSnapshot {

        private final StorageMetadata metadata;

        TaskSnapshot(StorageMetadata metadata) {
            this.metadata = metadata;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
