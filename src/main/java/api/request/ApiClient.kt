/*
 * Sends API requests over OkHttp, picking one of three lazily built clients by the request's
 * okHttpType. Each request subtype becomes a GET, PUT, POST or DELETE, which an ApiCall executes
 * and returns as a JsonObject. The host comes from stored preferences when one is saved, and
 * otherwise from the constructor. Tracked POST requests sit in a map only while their call runs,
 * and cancelAllRequests cancels the calls on every client's dispatcher.
 */
package api.request

import app.api.ApiRequest
import app.api.GetRequest
import app.api.PostRequest
import app.cache.LocalPreferences
import app.device.DeleteRequest
import app.device.UpdateDeviceInfoRequest
import app.errors.ClientException
import app.events.TaskRunnable
import app.http.ApiCall
import app.json.toJsonRequestBody
import app.logging.LogLevel
import app.logging.Logger2
import app.pending.TrackedRequest
import app.prefs.AppPreferences
import app.stats.StatManager
import app.util.urlEncode
import auth2.SessionContext
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class ApiClient(val context: SessionContext, apiHost: String, val sessionStore: StatManager, val serializer: Z9.n_2): RequestSender {
    private val defaultClient: OkHttpClient by lazy {
        OkHttpClient.Builder().apply {
            c.add(aa.a_2.a)
            b(serializer)
            proxySelector(FallbackProxySelector(0))
        }.run {
            build()
        }
    }

    /**
     * Built from defaultClient's builder, so it keeps the default settings; two settings are then
     * given 60000 milliseconds.
     */
    private val longClient: OkHttpClient by lazy {
        defaultClient.newBuilder().apply {
            y = ca.g_2.b(60000L, TimeUnit.MILLISECONDS)
            c(60000L, TimeUnit.MILLISECONDS)
        }.run {
            build()
        }
    }

    /**
     * Has the same settings as defaultClient with nothing changed, and is registered under its own
     * scope key.
     */
    private val backSyncClient: OkHttpClient by lazy {
        defaultClient.newBuilder().run {
            build()
        }
    }

    /**
     * Keys are the ComposeScope values; a request whose okHttpType value has no key here falls
     * back to defaultClient in send.
     */
    private val clientsByType: Map<String, OkHttpClient> by lazy {
        mapOf(
            ComposeScope.DEFAULT.value to defaultClient,
            ComposeScope.LONG.value to longClient,
            ComposeScope.BACK_SYNC.value to backSyncClient
        )
    }

    /**
     * Pending requests after those requests have started.
     */
    private val pendingRequestsById: MutableMap<String, ApiCall> by lazy {
        ConcurrentHashMap()
    }

    /**
     * Host URL of the API.
     */
    override var apiHost: String = apiHost

    /**
     * Runs after the property initializer, so apiHost first holds the constructor value and is
     * replaced only when the stored lookup is non-null.
     */
    init {
        // A stored host takes precedence over the given one.
        this.apiHost = AppPreferences.getString(LocalPreferences.lifecycleStore, "KEY_CURRENT_API_HOST") ?: this.apiHost
    }


    override fun evictAllConnections() {
        Logger2.debug("Evict all connections.")
        try {
            // The runnable receives this client and 10. Anything thrown while creating or starting
            // the thread is caught and dropped, so this call never throws.
            Thread(TaskRunnable(this, 10)).start()
        } catch (e: Throwable) {

        }
    }

    override fun send(request: ApiRequest, sessionKey: String?): JsonObject {
        Logger2.log(LogLevel.API, "send(request: ${request.javaClass.simpleName}={url=${request.url}, isCurrentUserRequired=${request.isCurrentUserRequired()}, currentUser=${request.currentUser()}, customHeader=${request.customHeader()}, okHttpType=${request.okHttpType()}, isSessionKeyRequired=${request.isSessionKeyRequired()})")
        Logger2.log(LogLevel.API, "hasSessionKey: ${sessionKey != null}")

        // Checked before any ApiCall is built, so nothing goes on the network; the ClientException
        // carries code 4.
        if (request.isCurrentUserRequired() && request.currentUser() == null) {
            val e = ClientException("currentUser is not set when trying to send a request. (${request.url})", 4)
            Logger2.warn(e.message)
            throw e
        }

        val call = ApiCall(request, context, clientsByType[request.okHttpType().value] ?: defaultClient, apiHost, request.customHeader(), request.isSessionKeyRequired(), sessionKey, sessionStore)
        // Branches are tested in order and the first match wins, so a request matching several
        // types takes the earliest branch; any other ApiRequest type throws
        // NoWhenBranchMatchedException.
        return when (request) {
            is GetRequest -> {
                // An entry is skipped when urlEncode returns null for its key or value.
                // Multi-value lists are encoded item by item, null results are dropped, and the
                // rest are joined with commas; a duplicate key replaces the single-value entry.
                // Example: params {a=1} with multi {ids=[x,y]} gives url?a=1&ids=x,y, in HashMap
                // order.
                val params = HashMap<String, String>()
                request.params?.entries?.forEach { entry ->
                    val key = entry.key.urlEncode() ?: return@forEach
                    val value = entry.value.urlEncode() ?: return@forEach
                    params[key] = value
                }
                request.multiValueParams().entries.forEach { entry ->
                    val key = entry.key.urlEncode() ?: return@forEach
                    val value = entry.value?.mapNotNull { it.urlEncode() }?.joinToString(",") ?: return@forEach
                    params[key] = value
                }
                val finalUrl = if (params.isNotEmpty()) {
                    "${request.url}?${params.entries.joinToString(separator = "&") { "${it.key}=${it.value}" }}"
                } else {
                    request.url
                }
                call.execute(call.newRequestBuilder(finalUrl).method("GET", null).build())
                 }
            is UpdateDeviceInfoRequest -> {
                val finalUrl = request.url
                val deviceInfo = request.info
                // The body carries only the manufacturer and OS version taken from request.info.
                val body = JsonObject().apply {
                    addProperty("device_manufacturer", deviceInfo.manufacturer)
                    addProperty("device_os", deviceInfo.osVersion)
                }
                call.execute(call.newRequestBuilder(finalUrl).method("PUT", body.toJsonRequestBody()).build())
                 }
            is PostRequest -> {
                // The entry is removed in finally, so it exists only while execute runs and is
                // cleared even when the call throws.
                val needRemain = request is TrackedRequest
                if (needRemain) {
                    pendingRequestsById[(request as TrackedRequest).requestId] = call
                }
                try {
                    val finalUrl = request.url
                    val body = request.requestBody()
                    call.execute(call.newRequestBuilder(finalUrl).method("POST", body).build())
                } finally {
                    if (needRemain) {
                        pendingRequestsById.remove((request as TrackedRequest).requestId)
                    }
                }
                 }
            is DeleteRequest -> {
                val params = HashMap<String, String>()
                // params is never filled here, so the URL is always request.url.
                val finalUrl = if (params.isNotEmpty()) {
                    "${request.url}?${params.entries.joinToString(separator = "&") { "${it.key}=${it.value}" }}"
                } else {
                    request.url
                }
                call.execute(call.newRequestBuilder(finalUrl).method("DELETE", null).build())
                 }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    override fun cancelAllRequests() {
        Logger2.debug("Cancel all API calls.")
        // Dispatcher.cancelAll cancels both queued and running calls on each client.
        clientsByType.values.forEach { client ->
            client.dispatcher.cancelAll()
        }
    }
}
