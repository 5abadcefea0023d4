/*
 * Serves two roles through untyped fields. As a JSON callback it treats target as the
 * AuthViewModel and extra as a String for the registration handler. As a task completion listener
 * it treats target as a GoogleSignInClient and extra as an Activity. Whoever creates it must give
 * the fields the types that match the callback that will fire.
 */
package com.lanvaria.tornv2301860.model;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.browser3.JsonCallback;

import org.json.JSONObject;

public final class AuthResultHandler implements OnCompleteListener, JsonCallback {
    // Selects which handler onComplete() calls.
    public final int mode;
    public final Object target;
    public final Object extra;

    public AuthResultHandler(int mode, Object target, Object extra) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public void onResult(JSONObject response, int code) {
        // mode is ignored here, and an instance built with client and activity fields throws
        // ClassCastException on this cast.
        AuthViewModel.handleRegistrationResponse((AuthViewModel) this.target, (String) this.extra, response, code);
    }

    @Override
    public void onComplete(Task task) {
        switch (this.mode) {
            case 0:
                AuthViewModel.launchGoogleSignInIntent((GoogleSignInClient) this.target, (Activity) this.extra, task);
                return;
            // Any mode other than 0 goes to the revoke-access completion handler.
            default:
                AuthViewModel.onRevokeAccessComplete((GoogleSignInClient) this.target, (Activity) this.extra, task);
                return;
        }
    }
}
