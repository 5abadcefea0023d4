/*
 * Adapts one captured TaskCompletionSource to three task callback interfaces. A failure hands the
 * exception to FirestoreClient.f, and a success casts the result to a Map for FirestoreClient.d.
 * then() forwards the finished task to one of three Utils helpers, picked by the mode fixed at
 * construction.
 */
package com.google.firebase.crashlytics.internal.common;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.core.FirestoreClient;

import java.util.Map;

public final class e_2 implements Continuation, OnSuccessListener, OnFailureListener {
    // Selects which continuation then() runs.
    public final int a;
    public final TaskCompletionSource b;

    public e_2(int mode, TaskCompletionSource taskCompletionSource) {
        this.a = mode;
        this.b = taskCompletionSource;
    }

    @Override
    public void onFailure(Exception exc) {
        FirestoreClient.f(this.b, exc);
    }

    @Override
    public void onSuccess(Object obj) {
        // The cast throws ClassCastException if the task's result is not a Map.
        FirestoreClient.d(this.b, (Map) obj);
    }

    @Override
    public Object then(Task task) {
        switch (this.a) {
            case 0:
                return Utils.d(this.b, task);
            case 1:
                return Utils.a(this.b, task);
            // Any mode other than 0 or 1 lands here, so mode 2 and negative values both reach
            // Utils.c.
            default:
                return Utils.c(this.b, task);
        }
    }
}
