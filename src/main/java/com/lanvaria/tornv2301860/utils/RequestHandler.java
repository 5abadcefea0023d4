/*
 * Sends HTTP requests through one OkHttpClient per instance, with 30-second connect, read and
 * write timeouts. Most methods enqueue the call, so their callbacks run on OkHttp's background
 * threads; one GET runs synchronously. Query parameters are URL-encoded and appended to the URL,
 * and JSON bodies, including ones wrapped in a JSON_CALLBACK(...) call, are parsed before reaching
 * the caller. Callbacks receive 1001001 for a transport failure, 0 for an unparseable or missing
 * body, and 401 with no data where that status is checked. When built with a Context, the client
 * may also answer server challenges with basic-auth credentials.
 */
package com.lanvaria.tornv2301860.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository;
import com.lanvaria.tornv2301860.interfaces.ApiCallbackInterface;
import com.lanvaria.tornv2301860.services.ServerService;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHandler {
    private static final String TAG = "RequestHandler";
    /**
     * Built once by a constructor and shared by all requests, so every call gets the same timeouts
     * and authenticator.
     */
    private final OkHttpClient httpClient;

    /**
     * Both stay null when the no-argument constructor is used, which leaves createClient's admin
     * branch unreachable.
     */
    private Context context;
    private ServerService serverService;


    /**
     * Shared by the fire-and-forget methods. It only logs and closes the response so the
     * connection is released.
     */
    private final Callback defaultCallback = new Callback() {
        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            Log.d(TAG, "Request has been failure: " + e.getMessage());
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) {
            Log.d(TAG, "onResponse1: " + response.body());
            Log.d(TAG, "Request has been sent!");
            response.close();
        }
    };

   /**
    * Creates a plain client with the same timeouts but no authenticator.
    */
   public RequestHandler() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public RequestHandler(Context context) {
        this.context = context;
        // serverService must be assigned before createClient runs, because createClient reads it.
        this.serverService = new ServerService(context);
        httpClient = createClient();
    }

    private OkHttpClient createClient() {
       OkHttpClient.Builder builder =  new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);

        // Add authentication for admin mode
        if (this.context != null &&
                AdminUtils.isCurrentUserAdmin(this.context) &&
                !serverService.getServerUrl().equals(serverService.getLiveServerUrl())) {

            // The authenticator is added only on O and later, for an admin user, when the
            // configured server URL differs from the live one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // OkHttp invokes this after an authentication challenge, such as a 401. Returning
                // a request retries with it; returning null gives up and hands back the challenge
                // response.
                Authenticator authenticator = (route, response) -> {
                    // Both the user key and the password are decrypted with the stored secret key
                    // every time a challenge arrives.
                    String credential = Credentials.basic(
                            ChCrypto.aesDecrypt(serverService.getUKey(), serverService.getSecretKey()),
                            ChCrypto.aesDecrypt(new ServerRepository(this.context).getServerData().getServerPass(), serverService.getSecretKey())
                    );

                    // If the rejected request already carried this exact credential, retrying
                    // would fail the same way again, so it gives up.
                    if (credential.equals(response.request().header("Authorization"))) {
                        return null;
                    }

                    return response.request()
                            .newBuilder()
                            .header("Authorization", credential)
                            .build();
                };

                // Attached to the builder so every request made through this client shares the
                // authenticator.
                builder.authenticator(authenticator);
            }
        }

        return builder.build();
    }

    // interface for response
    public interface OnResponse {
        /**
         * Receives null data for failures and 401 responses. code is the HTTP status, 1001001 or
         * 0.
         */
        void onResponse(JSONObject response, int code);
    }

    /**
     * dataParams must be non-null, because prepareRequestDataString iterates it. An empty map
     * leaves the URL unchanged.
     */
    public void makeRequest (final String requestURL, final HashMap<String, String> dataParams, final OnResponse callback) throws UnsupportedEncodingException {
        Request request = new Request.Builder()
                .url(requestURL + prepareRequestDataString(dataParams))
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // 1001001 marks a transport failure such as a timeout or no network.
                callback.onResponse(null, 1001001);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    // The body can be read only once, so it is kept as a string before branching
                    // on status.
                    String responseString = response.body().string();

                    if (response.code() == 401) {
                        // On 401 the body is read but not parsed, and the caller gets null.
                        callback.onResponse(null, response.code());
                    } else {
                        callback.onResponse(convertResponseToJsonObject(responseString), response.code());
                    }
                } catch (JSONException | NullPointerException e) {
                    // A malformed body or a missing response body is reported to Sentry and
                    // delivered as code 0.
                    Sentry.captureException(e);
                    callback.onResponse(null, 0);
                }
            }
        });
    }

    public interface OnResponseString {
        void onResponse(String response, int code);
    }

    /**
     * noCache makes OkHttp revalidate with the server rather than use a cached response unchecked.
     */
    public void makeApiRequest (final String requestURL, final HashMap<String, String> dataParams, final ApiCallbackInterface callback) throws UnsupportedEncodingException {
        Request request = new Request.Builder()
                .url(requestURL + prepareRequestDataString(dataParams))
                .cacheControl(new CacheControl.Builder().noCache().build())
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(1001001);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Unlike makeRequest, a missing body here makes requireNonNull throw instead of
                // reporting code 0.
                String responseString = Objects.requireNonNull(response.body()).string();

                if (response.code() == 401) {
                    callback.onFailure(response.code());
                } else {
                    // onSuccess also receives the response's "date" header, which must be present.
                    // Parse errors become onFailure(0).
                    try { callback.onSuccess(convertResponseToJsonObject(responseString), Objects.requireNonNull(response.header("date")), response.code()); } catch (JSONException e) { e.printStackTrace(); callback.onFailure(0); }
                }
            }
        });
    }


    /**
     * Fire-and-forget GET whose outcome is only logged by defaultCallback.
     */
    public void makeRequest (final String requestURL, final HashMap<String, String> dataParams) throws UnsupportedEncodingException {

        Request request = new Request.Builder()
                .url(requestURL + prepareRequestDataString(dataParams))
                .build();

        httpClient.newCall(request).enqueue(defaultCallback);
    }

    public void makePostRequest (String url, RequestBody requestBody) {
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        httpClient.newCall(request).enqueue(defaultCallback);
    }

    public void makePostRequest (String url, RequestBody requestBody, final OnResponse callback) {
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onResponse(null, 1001001);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                try {
                    String responseString = response.body().string();

                    Log.d(TAG, "onResponse: " + responseString);
                    Integer code = response.code();

                    // A 401 yields null data, and any other status has its body parsed, including
                    // other error statuses.
                    if(code == 401){
                        callback.onResponse(null, response.code());
                    } else
                        callback.onResponse(convertResponseToJsonObject(responseString), code);

                } catch (JSONException | NullPointerException e) {
                    Log.d(TAG, "onResponse: "+e.getMessage());

                    Sentry.captureException(e);
                    callback.onResponse(null, 0);
                }
            }
        });
    }

    /**
     * Unlike makePostRequest, there is no 401 branch and no JSON_CALLBACK unwrapping: every body
     * is parsed as plain JSON whatever the status.
     */
    public void makePostRegisterRequest (String url, RequestBody requestBody, final OnResponse callback) {
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onResponse(null, 1001001);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                try {
                    String responseString = response.body().string();

                    Log.d(TAG, "onResponse: "+responseString);
                    JSONObject object = new JSONObject(responseString);
                    callback.onResponse(object, response.code());

                } catch (JSONException | NullPointerException e) {
                    Log.d(TAG, "onResponse: "+e.getMessage());
                    Sentry.captureException(e);
                    callback.onResponse(null, 0);
                }
            }
        });
    }

    public void postRequest (String url, RequestBody requestBody, final OnResponseString callback) {
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A transport failure yields an empty string, whereas a missing body yields null
                // with code 0.
                callback.onResponse("", 1001001);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                try {
                    String responseString = response.body().string();

                    callback.onResponse(responseString, response.code());
                } catch (NullPointerException e) {
                    Log.d(TAG, "onResponse: "+e.getMessage());
                    Sentry.captureException(e);
                    callback.onResponse(null, 0);
                }
            }
        });
    }

    /**
     * POSTs the body to a URL that also carries the encoded query parameters, with no result
     * returned.
     */
    public void makePostRequest (String url, HashMap<String, String> dataParams, RequestBody requestBody) throws UnsupportedEncodingException {

        Request request = new Request.Builder()
                .url(url + prepareRequestDataString(dataParams))
                .post(requestBody)
                .build();

        httpClient.newCall(request).enqueue(defaultCallback);
    }

    /**
     * Blocks the calling thread, and FORCE_NETWORK bypasses the cache. The caller owns and must
     * close the returned response.
     */
    public Response makeRequest(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();

        try {
            Response response = httpClient.newCall(request).execute();
            // Non-2xx responses are closed here before throwing, so nothing is leaked to the
            // caller.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            return response;
        } catch (IOException e) {
            Sentry.captureException(e);
            throw new IOException("Unexpected code " + e);
        }
    }

    /**
     * Example: {"q": "a b"} gives "?q=a+b", and an empty map gives "". Pair order follows HashMap
     * iteration, and a null value would make URLEncoder throw.
     */
    public static String prepareRequestDataString (HashMap<String, String> dataParams) throws UnsupportedEncodingException {
        boolean isFirst = true;
        StringBuilder requestDataStringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : dataParams.entrySet()) {
            if (isFirst) {
                requestDataStringBuilder.append("?");
                isFirst = false;
            } else {
                requestDataStringBuilder.append("&");
            }
            requestDataStringBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return requestDataStringBuilder.toString();
    }

    @SuppressWarnings("SpellCheckingInspection")
    private JSONObject convertResponseToJsonObject (String responseString) throws JSONException {
        // Strips a callback wrapper. For example, "JSON_CALLBACK({\"a\":1})" becomes "{\"a\":1}":
        // the text between the first "(" and the last ")".
        if(responseString.contains("JSON_CALLBACK"))
            responseString = responseString.substring(responseString.indexOf("(") + 1, responseString.lastIndexOf(")"));

        return new JSONObject(responseString);
    }
}
