// Stand-in for the Firebase instance id: one per app, with a push token made from the app's options.
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The token is the app's application id and an id made once for this app instance:
 * {@code <applicationId>:<random UUID>}, the same for every request in the process.
 */
public class FirebaseInstanceId {

    private static final Map<FirebaseApp, FirebaseInstanceId> instances = new HashMap<>();

    private final String token;

    private FirebaseInstanceId(FirebaseApp app) {
        token = app.getOptions().getApplicationId() + ":" + UUID.randomUUID();
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId instanceId = instances.get(app);
        if (instanceId == null) {
            instanceId = new FirebaseInstanceId(app);
            instances.put(app, instanceId);
        }
        return instanceId;
    }

    /**
     * @return a task completed with the token on the main looper.
     */
    public Task<InstanceIdResult> getInstanceId() {
        final Task<InstanceIdResult> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                task.setResult(new InstanceIdResult(token));
            }
        });
        return task;
    }
}
