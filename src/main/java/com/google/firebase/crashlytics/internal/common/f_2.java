/*
 * Bundles a callable, an executor and a completion source into a Runnable so they can be run
 * later. run() passes all three to Utils.e when the mode is 0 and to AsyncQueue.c otherwise.
 */
package com.google.firebase.crashlytics.internal.common;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.util.AsyncQueue;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class f_2 implements Runnable {
    // Selects which helper runs the callable.
    public final int a;
    public final Callable b;
    public final Executor c;
    public final TaskCompletionSource d;

    public f_2(Callable callable, Executor executor, TaskCompletionSource taskCompletionSource, int mode) {
        this.a = mode;
        this.b = callable;
        this.c = executor;
        this.d = taskCompletionSource;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                Utils.e(this.b, this.c, this.d);
                return;
            // Every nonzero mode, including negative ones, takes this branch.
            default:
                AsyncQueue.c(this.b, this.c, this.d);
                return;
        }
    }
}
