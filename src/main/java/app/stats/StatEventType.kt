/*
 * Lists the stat event kinds. Each kind's wire string serves both as its value and as its Gson
 * serialized name. Its stat type decides which storage and upload path its events follow.
 */
package app.stats

import com.google.gson.annotations.SerializedName

internal enum class StatEventType(
    val value: String,
    val statConfigType: StatType = StatType.DEFAULT,
    val isExternal: Boolean = false,
) {
    @SerializedName("api:result")
    API_RESULT("api:result"),

    @SerializedName("ws:connect")
    WS_CONNECT("ws:connect"),

    @SerializedName("ws:disconnect")
    WS_DISCONNECT("ws:disconnect"),

    /**
     * This is the only daily entry. Notification stats are the only external kind and the only
     * ones routed to the notification stat type.
     */
    @SerializedName("feature:local_cache")
    FEATURE_LOCAL_CACHE("feature:local_cache", statConfigType = StatType.DAILY),

    @SerializedName("feature:local_cache_event")
    FEATURE_LOCAL_CACHE_EVENT("feature:local_cache_event"),

    @SerializedName("noti:stats")
    NOTIFICATION_STATS(
        value = "noti:stats",
        statConfigType = StatType.NOTIFICATION,
        isExternal = true,
    );

    companion object
}
