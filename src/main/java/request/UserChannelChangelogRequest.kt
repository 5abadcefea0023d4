/*
 * Describes the call that fetches changelogs of the current user's group channels. The URL is
 * built once from the encoded `userId`. `params` is recomputed on each read from a
 * token-or-timestamp cursor, fixed display flags, filters from `ChangelogQueryParams` and the
 * mutable `isInitial` flag. The caller's request type is returned as is and blocks retries for
 * back sync.
 */
package request

import api.ApiEndpoint
import http.HttpRequest
import maps.putIfCondition
import maps.putIfNotNull
import network.RequestType
import params.ChangelogQueryParams
import app.task.DbResult
import app.task.DbResultError
import app.task.DbResultSuccess
import strings.urlEncode

internal class UserChannelChangelogRequest(
    private val tokenOrTimestamp: DbResult<String, Long>?,
    private val changeLogsParams: ChangelogQueryParams,
    override val userId: String?,
    private val okHttpType: RequestType
) : HttpRequest {
    /**
     * Public and mutable; it is read on every `params` access, so setting it to false changes the
     * next computed map.
     */
    var isInitial = true
    /**
     * Evaluated once at construction, so later changes cannot alter the endpoint; a null `userId`
     * gives `format` a null argument.
     */
    override val url: String =
        ApiEndpoint.USERS_USERID_MYGROUPCHANNELS_CHANGELOGS
            .publicUrl().format(userId?.let { urlEncode(it) })

    override val hostOverride: String?
        get() = null

    override val isAuthRequired: Boolean
        get() = true

    override val isSecure: Boolean
        get() = true

    override val isMultipart: Boolean
        get() = false

    override fun getRequestType(): RequestType {
        return okHttpType
    }

    override val isPost: Boolean
        get() = true

    override val isCacheable: Boolean
        get() = true

    /**
     * Retrying is turned off only for BACK_SYNC requests.
     */
    override val isRetryable: Boolean
        get() = okHttpType != RequestType.BACK_SYNC

    override val headers: Map<String, String>
        get() = emptyMap()

    override val params: Map<String, String>
        get() {
            val result: MutableMap<String, String> = HashMap()
            // Same cursor rule as message changelogs: token from a success result, `change_ts`
            // from an error result's Long, nothing for null.
            if (tokenOrTimestamp is DbResultSuccess) {
                putIfNotNull(result, "token", tokenOrTimestamp.value)
            } else if (tokenOrTimestamp is DbResultError) {
                result["change_ts"] =
                    tokenOrTimestamp.value.toString()
            }
            // These five `show_*` flags and `show_conversation` are always "true".
            // `include_chat_notification` reflects the params' Boolean and can be "false".
            result["show_member"] = true.toString()
            result["show_read_receipt"] = true.toString()
            result["show_delivery_receipt"] = true.toString()
            result["show_empty"] = true.toString()
            result["show_frozen"] = true.toString()
            result["include_chat_notification"] =
                changeLogsParams.includeChatNotification.toString()
            result["show_conversation"] = true.toString()
            // Both channel filters are always sent, using each filter's `value` string.
            result["desk_channel_filter"] =
                changeLogsParams.deskChannelFilter.value
            result["ai_agent_channel_filter"] =
                changeLogsParams.aiAgentChannelFilter.value
            // `isInitial` is the condition for adding `is_explicit_request` with "true".
            putIfCondition(
                result, "is_explicit_request", true.toString(),
                { isInitial }
            )
            return result
        }

    /**
     * Returns a new empty map on each read; all data goes through `params`.
     */
    override val formParams: Map<String, String>
        get() = HashMap()
}
