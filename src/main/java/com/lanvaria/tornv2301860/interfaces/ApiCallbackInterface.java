package com.lanvaria.tornv2301860.interfaces;

import org.json.JSONObject;

/**
 * Answer of a public user API request: the body with the response's Date header, or a failure code.
 */
public interface ApiCallbackInterface {
    void onSuccess(JSONObject jsonObject, String date, int responseCode);

    void onFailure(int responseCode);
}
