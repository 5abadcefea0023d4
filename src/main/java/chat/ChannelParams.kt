/*
 * Describes a request for one group channel identified by its URL. The endpoint path is formatted
 * once, with the URL-encoded channel URL, when the object is built. The other properties return
 * constant flags, empty maps and a fixed set of query parameters. Only the cache key, the endpoint
 * URL and isMember depend on the constructor's values.
 */
package chat

import app.cloud.CommonHelpers
import connection.ClientType
import endpoint.ChannelConstants
import request.ApiRequest

class ChannelParams(val channelUrl: String, val member: Boolean) :
    ApiRequest
{
    // Built once at construction. The channel URL is URL-encoded before it goes into the format
    // template, so characters such as '/' or spaces cannot break the path.
    private val requestUrl = String.format(
        ChannelConstants.GROUPCHANNELS_CHANNELURL.url(true), CommonHelpers.urlEncode(
            channelUrl
        )
    )
    val isDistinct: Boolean = false
    override val cacheKey: String
        get()
        {
            // For example, the channel URL "abc" gives the key "ChannelParams_abc".
            return javaClass.simpleName + "_" + channelUrl
        }
    override val data: String?
        get()
        {
            return null
        }
    override val ephemeral: Boolean
        get()
        {
            // Tied to isDistinct, which is always false, so this request is never ephemeral.
            return isDistinct
        }
    override val open: Boolean
        get()
        {
            return true
        }
    override val persistent: Boolean
        get()
        {
            return false
        }
    override val read: Boolean
        get()
        {
            return true
        }
    override val authorized: Boolean
        get()
        {
            return true
        }
    override val isMember: Boolean
        get()
        {
            // The only flag here that depends on the constructor.
            return member
        }
    override val metaArrays: Map<*, *>
        get()
        {
            return emptyMap<Any?, Any?>()
        }
    override val metaCounters: Map<*, *>
        get()
        {
            return emptyMap<Any?, Any?>()
        }
    override val params: Map<String?, String>
        get()
        {
            // A new LinkedHashMap is built on each access, so the parameters keep this order. All
            // four are "true" whatever the member flag holds.
            val map: MutableMap<String?, String> = LinkedHashMap()
            map["member"] = "true"
            map["show_read_receipt"] = "true"
            map["show_delivery_receipt"] = "true"
            map["is_feed_channel"] = "true"
            return map
        }
    override val type: ClientType
        get()
        {
            return ClientType.DEFAULT
        }

    override val url: String
        get()
        {
            return requestUrl
        }
}
