/*
 * Records a WebSocket disconnect as a WS_DISCONNECT event. The public constructor always sets
 * success to true, and toJsonObject nests the fields under "data" of the base event object.
 */
package app.stats

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

internal data class WebSocketDisconnectedStat private constructor(
    @SerializedName("success")
    private val success: Boolean,
    @SerializedName("error_code")
    private val errorCode: Int,
    @SerializedName("error_description")
    private val errorDescription: String,
) : TypedStatEvent(StatEventType.WS_DISCONNECT) {

    constructor(errorCode: Int, errorDescription: String) : this(true, errorCode, errorDescription)

    override fun toJsonObject(): JsonObject {
        // The description is sent with a "cause=" prefix, so "timeout" becomes "cause=timeout".
        // The local name hides the property for the rest of the method.
        val errorDescription = "cause=$errorDescription"
        return JsonObject().apply {
            addProperty("success", this@WebSocketDisconnectedStat.success)
            addProperty("error_code", errorCode)
            addProperty("error_description", errorDescription)
        }.let {
            super.toJsonObject().apply {
                add("data", it)
            }
        }
    }
}
