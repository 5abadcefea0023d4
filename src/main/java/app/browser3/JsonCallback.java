package app.browser3;

import org.json.JSONObject;

public interface JsonCallback {
    /**
     * Receives a JSONObject together with an int from the caller.
     */
    void onResult(JSONObject jsonObject, int i);
}
