/*
 * Describes a request for one group channel, addressed by its channel URL. The endpoint URL is
 * built once from a configured template. The query flags, cache key and the hidden, silent and
 * groupable answers are constants or constructor values, so an instance never changes after it is
 * created.
 */
package app.channel

import api.request.ChannelOrderType
import api.request.ChannelRequest
import app.api.ApiConfig
import app.cloud.CommonHelpers

class GroupChannelRequest(channelUrl: String, includeDetails: Boolean): ChannelRequest {
    private val channelUrl: String = channelUrl
    private val includeDetails: Boolean = includeDetails
    /**
     * Built once: the ApiConfig template receives the URL-encoded channel URL, so getUrl returns
     * this same string on every call.
     */
    private val url: String = String.format(
        ApiConfig.GROUPCHANNELS_CHANNELURL.url(true),
        CommonHelpers.urlEncode(channelUrl)
    )

    private val closed: Boolean = false

    override fun getPreviousToken(): String? {
        return null
    }

    override fun isClosed(): Boolean {
        return closed
    }

    override fun isHidden(): Boolean {
        return true
    }

    override fun isSilent(): Boolean {
        return true
    }

    override fun isIncludeDetails(): Boolean {
        return includeDetails
    }

    override fun getMetaArrays(): Map<*, *> {
        return emptyMap<Any?, Any?>()
    }

    override fun getParams(): MutableMap<String, String> {
        // A new LinkedHashMap on each call keeps the five flags in insertion order, and a caller
        // can change its copy without affecting later calls.
        val map = LinkedHashMap<String, String>()
        map["member"] = true.toString()
        map["show_conversation"] = true.toString()
        map["show_read_receipt"] = true.toString()
        map["show_delivery_receipt"] = true.toString()
        map["show_latest_message"] = false.toString()
        return map
    }

    override fun getUrl(): String {
        return url
    }

    override fun getCacheKey(): String {
        // Always ends in a literal "_false", whatever includeDetails holds; for channel URL "abc"
        // the key is "GroupChannelRequest_abc_false".
        return GroupChannelRequest::class.java.simpleName + '_' + channelUrl + "_false"
    }

    override fun isRestricted(): Boolean {
        return false
    }

    override fun isGroupable(): Boolean {
        return true
    }

    override fun getSubResources(): Map<*, *> {
        return emptyMap<Any?, Any?>()
    }

    override fun getOrderType(): ChannelOrderType {
        return ChannelOrderType.DEFAULT
    }
}
