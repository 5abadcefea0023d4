/*
 * Runs one deferred auth step: mode 0 treats target as an Activity and any other mode treats it as
 * an AuthViewModel, so the constructor argument's type must match the mode.
 */
package com.lanvaria.tornv2301860.model;

import android.app.Activity;

public final class AuthRunnable implements Runnable {
    // Selects which action run() performs.
    public final int mode;
    public final Object target;

    public AuthRunnable(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AuthViewModel.showFallbackIfNoGoogleResult((Activity) this.target);
                return;
            // A wrongly typed target fails with ClassCastException only when run() executes, not
            // when the object is built.
            default:
                AuthViewModel.requestUsernameCheck((AuthViewModel) this.target);
                return;
        }
    }
}
