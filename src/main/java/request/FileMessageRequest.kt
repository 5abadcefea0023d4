/*
 * Describes the API call that posts a file message to an open or group channel. The file is
 * referenced by URL inside a JSON body, not uploaded as multipart. The constructor copies every
 * argument into private fields in `init` and picks the endpoint from the channel kind. `toPayload`
 * later turns those fields into the JSON body, attaching optional keys under per-field conditions.
 * The fixed flags mark it as an authenticated, secure, cacheable and retryable POST with no extra
 * headers.
 */
package request

import api.ApiEndpoint
import channel.ChannelMessageType
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sendbird.android.internal.message.UploadableFileUrlInfo
import http.PayloadRequest
import jsonutil.addToJson
import jsonutil.addToJsonIf
import app.message.AppleCriticalAlertOptions
import app.message.MentionType
import app.message.MessageMetaArray
import app.message.MessageType
import network.RequestType
import payload.ApiPayload
import serializer.toApiPayload
import strings.urlEncode

class FileMessageRequest(
    isOpenChannel: Boolean,
    requestId: String,
    parentMessageId: Long,
    channelUrl: String,
    message: String?,
    fileUrl: String,
    fileName: String?,
    fileSize: Int,
    fileType: String?,
    customType: String?,
    data: String?,
    thumbnails: JsonArray?,
    requireAuth: Boolean,
    mentionType: MentionType?,
    mentionedUserIds: List<String>?,
    pushOption: MessageType?,
    sortedMetaArray: List<MessageMetaArray>?,
    appleCriticalAlertOptions: AppleCriticalAlertOptions?,
    replyToChannel: Boolean,
    pinMessage: Boolean,
    uploadableFileUrlInfoList: List<UploadableFileUrlInfo>,
    pollId: Long?,
    userId: String?
) : PayloadRequest {
    /**
     * Set once in `init`; it is the endpoint path with the encoded channel URL substituted.
     */
    override val url: String
    private val requestId: String
    private val parentMessageId: Long
    private val message: String?
    private val fileUrl: String
    private val thumbnails: JsonArray?
    private val fileName: String?
    private val fileType: String?
    private val data: String?
    private val customType: String?
    private val fileSize: Int
    /**
     * Only controls the `require_auth` key in the body; it is separate from `isAuthRequired`,
     * which is always true.
     */
    private val requireAuth: Boolean
    private val mentionType: MentionType?
    private val mentionedUserIds: List<String>?
    private val pushOption: MessageType?
    private val sortedMetaArray: List<MessageMetaArray>?
    private val appleCriticalAlertOptions: AppleCriticalAlertOptions?
    private val replyToChannel: Boolean
    private val pinMessage: Boolean
    private val uploadableFileUrlInfoList: List<UploadableFileUrlInfo>
    private val pollId: Long?
    override val userId: String?

    init {
        // `channelUrl` is URL-encoded before `format` so characters such as slashes or spaces
        // cannot alter the path; `isOpenChannel` alone chooses between the two endpoint patterns.
        url =
            if (isOpenChannel) ApiEndpoint.OPENCHANNELS_CHANNELURL_MESSAGES
                .publicUrl().format(urlEncode(channelUrl)) else ApiEndpoint.GROUPCHANNELS_CHANNELURL_MESSAGES
                .publicUrl().format(urlEncode(channelUrl))
        this.requestId = requestId
        this.parentMessageId = parentMessageId
        this.message = message
        this.fileUrl = fileUrl
        this.fileName = fileName
        this.fileSize = fileSize
        this.fileType = fileType
        this.customType = customType
        this.data = data
        this.thumbnails = thumbnails
        this.requireAuth = requireAuth
        this.userId = userId
        this.mentionType = mentionType
        this.mentionedUserIds = mentionedUserIds
        this.pushOption = pushOption
        this.sortedMetaArray = sortedMetaArray
        this.appleCriticalAlertOptions = appleCriticalAlertOptions
        this.replyToChannel = replyToChannel
        this.pinMessage = pinMessage
        this.uploadableFileUrlInfoList = uploadableFileUrlInfoList
        this.pollId = pollId
    }

    override val hostOverride: String?
        get() = null

    override val isAuthRequired: Boolean
        get() = true

    override val isSecure: Boolean
        get() = true

    /**
     * False because the file travels as the `url` string in the JSON payload rather than as a body
     * part.
     */
    override val isMultipart: Boolean
        get() = false

    override val isPost: Boolean
        get() = true

    override val isCacheable: Boolean
        get() = true

    override val isRetryable: Boolean
        get() = true

    override val headers: Map<String, String>
        get() = emptyMap()

    override fun getRequestType(): RequestType {
        return RequestType.DEFAULT
    }

    /**
     * Builds a fresh `JsonObject` on each call, so repeated calls give equal but separate
     * payloads.
     */
    override fun toPayload(): ApiPayload {
        val json = JsonObject()
        // `message_type` and `url` are written with `addProperty` directly, so they are present in
        // every payload.
        json.addProperty("message_type", ChannelMessageType.FILE.value)
        json.addToJson("user_id", userId)
        // The guard for `req_id` is a non-empty `requestId`; for `parent_message_id` it is
        // `parentMessageId > 0`, so 0 or any negative id fails it.
        json.addToJsonIf("req_id", requestId) { requestId.isNotEmpty() }
        json.addToJsonIf("parent_message_id", parentMessageId) { parentMessageId > 0L }
        json.addToJson("message", message)
        json.addProperty("url", fileUrl)
        json.addToJson("file_name", fileName)
        // `file_size` is guarded by `fileSize > 0`, so a size of 0 fails the condition.
        json.addToJsonIf("file_size", fileSize) { fileSize > 0 }
        json.addToJson("file_type", fileType)
        json.addToJson("custom_type", customType)
        json.addToJson("data", data)
        json.addToJson("thumbnails", thumbnails)
        // These flags pass a literal true as the value and the flag itself as the condition, so a
        // false flag can never be written as `false`.
        json.addToJsonIf("require_auth", true) { requireAuth }
        json.addToJson("mention_type", mentionType?.value)
        // Mentioned user ids are only sent for user mentions
        if (mentionType == MentionType.USERS) {
            // Besides the mention type being USERS, the list must be non-null and non-empty; for
            // other mention types any supplied ids are ignored.
            json.addToJsonIf("mentioned_user_ids", mentionedUserIds) { !mentionedUserIds.isNullOrEmpty() }
        }
        // The value is the fixed string "suppress", used only when `pushOption` equals SUPPRESS;
        // any other option fails the guard.
        json.addToJsonIf("push_option", "suppress") { pushOption == MessageType.SUPPRESS }
        // Each meta array is converted with its own `toJson`; a null list stays null through the
        // safe call.
        json.addToJson("sorted_metaarray",
            sortedMetaArray?.map { obj: MessageMetaArray -> obj.toJson() })
        json.addToJson("apple_critical_alert_options", appleCriticalAlertOptions)
        json.addToJsonIf("reply_to_channel", true) { replyToChannel }
        json.addToJsonIf("pin_message", true) { pinMessage }
        // The mapped list always exists, even if empty, and the `isNotEmpty` guard decides whether
        // `files` is attached.
        val files = uploadableFileUrlInfoList.map { obj: UploadableFileUrlInfo -> obj.toJson() }
        json.addToJsonIf("files", files) { files.isNotEmpty() }
        json.addToJson("poll_id", pollId)
        return json.toApiPayload()
    }
}
