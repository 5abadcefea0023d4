/*
 * JSON response callback for AuthViewModel requests. Each instance is fixed by mode to one
 * handler: login, login request, username check, or the global users count for any other mode. It
 * passes on both the parsed response and the integer code.
 */
package com.lanvaria.tornv2301860.model;

import app.browser3.JsonCallback;

import org.json.JSONObject;

public final class AuthCallback implements JsonCallback {
    // Selects which response handler onResult() calls.
    public final int mode;
    public final AuthViewModel viewModel;

    public AuthCallback(AuthViewModel authViewModel, int mode) {
        this.mode = mode;
        this.viewModel = authViewModel;
    }

    @Override
    public final void onResult(JSONObject response, int code) {
        switch (this.mode) {
            case 0:
                AuthViewModel.handleLoginResponse(this.viewModel, response, code);
                return;
            case 1:
                AuthViewModel.handleLoginRequestResponse(this.viewModel, response, code);
                return;
            case 2:
                AuthViewModel.handleUsernameCheckResponse(this.viewModel, response, code);
                return;
            default:
                AuthViewModel.handleGlobalUsersCountResponse(this.viewModel, response, code);
                return;
        }
    }
}
