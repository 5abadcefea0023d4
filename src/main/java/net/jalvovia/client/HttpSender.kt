package net.jalvovia.client

import android.content.Context
import com.lanvaria.tornv2301860.interfaces.ApiCallbackInterface
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.utils.RequestHandler
import http.JsonResultListener
import okhttp3.RequestBody

/**
 * The app's HTTP sender under its newer name: RequestHandler's requests, called the way widgets,
 * push and the web client call them.
 */
class HttpSender(private val context: Context) : RequestHandler(context) {

    /** GET of the public user API; every parameter value is sent as its string. */
    fun fetch(params: HashMap<String, Any>, callback: ApiCallbackInterface) {
        makeApiRequest(ServerService(context).getUserApiUrl(), HashMap(params.mapValues { it.value.toString() }), callback)
    }

    fun send(url: String, body: RequestBody) = makePostRequest(url, body)

    fun post(url: String, body: RequestBody) = makePostRequest(url, body)

    fun post(url: String, body: RequestBody, callback: JsonResultListener) =
        makePostRequest(url, body) { response, code -> callback.onJsonResult(response, code) }

    fun request(url: String, body: RequestBody, callback: JsonResultListener) = post(url, body, callback)

    fun enqueue(url: String, body: RequestBody, callback: JsonResultListener) = post(url, body, callback)

    companion object {
        @JvmStatic
        fun toQueryString(params: HashMap<String, String>): String = prepareRequestDataString(params)
    }
}
