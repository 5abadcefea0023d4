/*
 * Holds the outcome of one WebSocket connection attempt and serializes it as a WS_CONNECT event.
 * The Gson annotations let the fields be read under either the snake_case keys or some camelCase
 * alternates. toJsonObject builds the outgoing payload by hand with the snake_case keys and nests
 * it under a "data" key of the base event object.
 */
package app.stats

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

internal data class WebSocketConnectionStat(
    @SerializedName("connection_id")
    private val connectionId: String?,
    @SerializedName(value = "host_url", alternate = ["hostUrl"])
    private val hostUrl: String,
    @SerializedName(value = "success", alternate = ["isSucceeded"])
    private val success: Boolean,
    @SerializedName("latency")
    private val webSocketOpenedLatency: Long,
    @SerializedName("accum_trial")
    private val accumulatedTrial: Int,
    @SerializedName("logi_latency")
    private val logiReceivedLatency: Long?,
    @SerializedName(value = "error_code", alternate = ["errorCode"])
    private val errorCode: Int?,
    @SerializedName(value = "error_description", alternate = ["errorDescription"])
    private val errorDescription: String?,
    @SerializedName("is_soft_rate_limited")
    private val isSoftRateLimited: Boolean,
) : TypedStatEvent(StatEventType.WS_CONNECT) {

    override fun toJsonObject(): JsonObject =
        JsonObject().apply {
            addProperty("connection_id", connectionId)
            addProperty("host_url", hostUrl)
            addProperty("success", success)
            addProperty("latency", webSocketOpenedLatency)
            addProperty("accum_trial", accumulatedTrial)
            // The three nullable extras are written only when they are present.
            addIfNotNull("logi_latency", logiReceivedLatency)
            addIfNotNull("error_code", errorCode)
            addIfNotNull("error_description", errorDescription)
            addProperty("is_soft_rate_limited", isSoftRateLimited)
        }.let {
            super.toJsonObject().apply {
                add("data", it)
            }
        }
}
