/*
 * Describes a GET call that fetches message changelogs for an open or group channel. The endpoint
 * is fixed at construction from the channel kind and encoded channel URL. The query map is rebuilt
 * on every read of `params` from a cursor, the reply type and a payload filter. The
 * caller-supplied request type is returned as is and also decides retrying.
 */
package request

import api.ApiEndpoint
import filter.MessagePayloadFilter
import http.HttpRequest
import maps.putIfNotNull
import app.message.ReplyType
import network.RequestType
import app.task.DbResult
import app.task.DbResultError
import app.task.DbResultSuccess
import strings.urlEncode

/**
 * `tokenOrTimestamp` carries either a string token (success branch) or a Long timestamp (error
 * branch), or null for neither.
 */
internal class MessageChangelogRequest(
    isOpenChannel: Boolean,
    channelUrl: String,
    private val tokenOrTimestamp: DbResult<String, Long>?,
    private val messagePayloadFilter: MessagePayloadFilter,
    private val replyType: ReplyType,
    private val okHttpType: RequestType
) : HttpRequest {
    override val url: String

    init {
        url = if (isOpenChannel) {
            ApiEndpoint.OPENCHANNELS_CHANNELURL_MESSAGES_CHANGELOGS
                .publicUrl().format(urlEncode(channelUrl))
        } else {
            ApiEndpoint.GROUPCHANNELS_CHANNELURL_MESSAGES_CHANGELOGS
                .publicUrl().format(urlEncode(channelUrl))
        }
    }

    override val hostOverride: String?
        get() = null

    override val userId: String?
        get() = null

    override val isAuthRequired: Boolean
        get() = true

    override val isSecure: Boolean
        get() = true

    override val isMultipart: Boolean
        get() = false

    override val isCacheable: Boolean
        get() = true

    /**
     * Back-sync requests are not retried; every other request type is.
     */
    override val isRetryable: Boolean
        get() = okHttpType != RequestType.BACK_SYNC

    override val headers: Map<String, String>
        get() = emptyMap()

    override val params: Map<String, String>
        get() {
            // Each read of `params` allocates a new map, so callers can modify the result without
            // affecting later reads.
            val result: MutableMap<String, String> = HashMap()
            // A success result sends its token through `putIfNotNull`; an error result sends the
            // Long as `change_ts`, e.g. 12345 becomes "12345"; a null cursor adds neither key.
            if (tokenOrTimestamp is DbResultSuccess) {
                putIfNotNull(result, "token", tokenOrTimestamp.value)
            } else if (tokenOrTimestamp is DbResultError) {
                result["change_ts"] =
                    tokenOrTimestamp.value.toString()
            }
            // The reply type is always sent. The filter flags that follow add "true" only when set
            // and are omitted rather than sent as "false".
            result["include_reply_type"] = replyType.value
            if (messagePayloadFilter.includeSortedMetaArray) {
                result["with_sorted_meta_array"] = "true"
            }
            if (messagePayloadFilter.includeReactionsSummary) {
                result["include_reactions_summary"] = "true"
            }
            if (messagePayloadFilter.includeThreadInfo) {
                result["include_thread_info"] = "true"
            }
            if (messagePayloadFilter.includeParentMessageInfo) {
                result["include_parent_message_info"] = "true"
            }
            // Poll details are requested on every changelog call, whatever the filter says.
            result["include_poll_details"] = "true"
            return result
        }

    override val formParams: Map<String, String>
        get() = emptyMap()

    /**
     * False, so the request goes out as GET with `params` as the query; `formParams` stays empty.
     */
    override val isPost: Boolean
        get() = false

    override fun getRequestType(): RequestType {
        return okHttpType
    }
}
