// Stand-in for Firebase Instance ID's FirebaseInstanceId (works only with Google's servers): the instance
// token is made on this machine, a random UUID kept for the life of the process, and handed back in an
// already-completed Task of the real play-services-tasks library (its listeners run on the main looper).
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Completed at once; the real task completes later, once Firebase's servers issue the
        // token.
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
