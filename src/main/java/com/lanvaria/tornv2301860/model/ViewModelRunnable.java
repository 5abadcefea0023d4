/*
 * Runnable that delivers a stored payload to a view model handler. Modes 0 and 1 pass a JSONObject
 * to the AuthViewModel login and login request dispatchers, and any other mode passes a String to
 * BrowserViewModel.handleText. The payload and view model types must match the mode chosen at
 * construction.
 */
package com.lanvaria.tornv2301860.model;

import androidx.lifecycle.b0_2;

import org.json.JSONObject;

public final class ViewModelRunnable implements Runnable {
    // Selects which handler run() calls.
    public final int mode;
    public final b0_2 viewModel;
    /**
     * Held as Object because its type depends on the mode: JSONObject for 0 and 1, String
     * otherwise.
     */
    public final Object payload;

    public ViewModelRunnable(b0_2 model, Object obj, int mode) {
        this.mode = mode;
        this.viewModel = model;
        this.payload = obj;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AuthViewModel$loginWithGoogleCredentials$1.dispatchLoginResponse((AuthViewModel) this.viewModel, (JSONObject) this.payload);
                return;
            case 1:
                AuthViewModel$makeLoginRequest$1.dispatchLoginRequestResponse((AuthViewModel) this.viewModel, (JSONObject) this.payload);
                return;
            default:
                BrowserViewModel.handleText((BrowserViewModel) this.viewModel, (String) this.payload);
                return;
        }
    }
}
