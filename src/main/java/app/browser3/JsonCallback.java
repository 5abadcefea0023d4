package app.browser3;

import org.json.JSONObject;

public interface JsonCallback {
    /**
     * Receives a JSONObject together with its response code.
     */
    void onResult(JSONObject jsonObject, int code);
}
