/*
 * JSON callback shared by two view models. The target is stored as b0_2 and cast when the response
 * arrives: to BrowserViewModel for mode 0 and to DonatorModel for any other mode.
 */
package com.lanvaria.tornv2301860.model;

import androidx.lifecycle.b0_2;

import app.browser3.JsonCallback;

import org.json.JSONObject;

public final class ResponseHandler implements JsonCallback {
    // Selects which response handler onResult() calls.
    public final int mode;
    public final b0_2 target;

    public ResponseHandler(b0_2 model, int mode) {
        this.mode = mode;
        this.target = model;
    }

    @Override
    public final void onResult(JSONObject jSONObject, int code) {
        switch (this.mode) {
            case 0:
                BrowserViewModel.handleResponse((BrowserViewModel) this.target, jSONObject, code);
                return;
            // A target of the wrong type for its mode throws ClassCastException when the response
            // arrives, not at construction.
            default:
                DonatorModel.onSubscriptionInfo((DonatorModel) this.target, jSONObject, code);
                return;
        }
    }
}
