/*
 * Builds a file message from a JSON object and writes it back out through toJson. Each file field
 * is read from a nested "file" object when one is present, and from the top level otherwise. The
 * name, url, size and type getters prefer the create params, then the scheduled params, then the
 * parsed JSON. Thumbnails are parsed once in the constructor. When the message text is empty, it
 * falls back to the stored "message" value or to the file name.
 */
package app.message

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sendbird.android.params.BaseMessageCreateParams
import com.sendbird.android.params.FileMessageCreateParams
import com.sendbird.android.params.ScheduledFileMessageCreateParams
import app.util2.AppUtils
import channel.ChannelMessageType
import channel.handler.ChannelEventHandler
import config.ConfigUtils
import connection.ConnectionContext
import jsonutils.toJsonArray

class FileMessage(context: ConnectionContext, channelManager: ChannelEventHandler, obj: JsonObject) :
    BaseMessage(context, channelManager, obj) {

    /**
     * A require_auth value in the nested file object wins. If it is missing, the top-level value
     * is used, and the default is false. For example, file {"url":"u"} with top-level require_auth
     * true gives true.
     */
    val requireAuth: Boolean
    private val _url: String
    private val _name: String
    private val _size: Int
    private val _type: String
    val thumbnailItems: List<FileMessageThumbnail>
    val params: FileMessageCreateParams?
    private var fallbackMessage: String = ""

    val overrideThumbnails: List<FileMessageThumbnail>? = null

    init {
        val file = AppUtils.getJsonObject(obj, "file")
        _url = if (file != null) {
            AppUtils.getStringOrDefault(file, "url", "")
        } else {
            AppUtils.getStringOrDefault(obj, "url", "")
        }
        // This must be assigned before the thumbnails are parsed, because every thumbnail receives
        // this flag.
        requireAuth = if (file != null) {
            AppUtils.getBooleanOrNull(file, "require_auth") ?: AppUtils.getBooleanOrDefault(obj, "require_auth", false)
        } else {
            AppUtils.getBooleanOrDefault(obj, "require_auth", false)
        }
        // A missing name becomes "File", so the message fallback below is never empty unless the
        // JSON itself holds an empty name.
        _name = if (file != null) {
            AppUtils.getStringOrDefault(file, "name", "File")
        } else {
            AppUtils.getStringOrDefault(obj, "name", "File")
        }
        _size = if (file != null) {
            AppUtils.getIntOrDefault(file, "size", 0)
        } else {
            AppUtils.getIntOrDefault(obj, "size", 0)
        }
        _type = if (file != null) {
            AppUtils.getStringOrDefault(file, "type", "")
        } else {
            AppUtils.getStringOrDefault(obj, "type", "")
        }

        // The params are deserialized with the same Gson instance that toJson uses to write them
        // back. The field is null when "params" is absent.
        val params = AppUtils.getJsonObject(obj, "params")
        this.params = if (params != null) {
            ConfigUtils.json.fromJson(params, FileMessageCreateParams::class.java)
        } else {
            null
        }

        // A missing "thumbnails" array yields an empty list rather than null.
        val thumbnails = AppUtils.getJsonArray(obj, "thumbnails") ?: JsonArray()
        // Object entries are parsed in full. String entries become URL-only thumbnails with width
        // and height 0 and max sizes -1. Numbers, booleans, arrays and JSON null are dropped.
        this.thumbnailItems = thumbnails.mapNotNull { thumbnailObj ->
            when (thumbnailObj) {
                is JsonObject -> {
                    FileMessageThumbnail(context, thumbnailObj, requireAuth)
                }
                is JsonPrimitive -> {
                    if (thumbnailObj.isString) {
                        val thumbnailUrl = thumbnailObj.asString
                        FileMessageThumbnail(context, JsonObject(), requireAuth).apply {
                            width = 0
                            height = 0
                            maxWidth = -1
                            maxHeight = -1
                            url = thumbnailUrl
                        }
                    } else {
                        null
                    }
                }
                else -> null
            }
        }

        // without a message, use the one stored in the json or the file name
        if (message.isEmpty()) {
            // The message getter here already returns params.message when it is non-null. The name
            // used here may itself come from params or scheduled params.
            fallbackMessage = AppUtils.getStringOrDefault(obj, "message", name)
        }

    }

    /**
     * File fields are written under a nested "file" object and require_auth at the top level, so
     * parsing this output takes the nested branches. The getters are used, so params values
     * replace the parsed ones.
     */
    override fun toJson(): JsonObject {
        val json = super.toJson()
        json.addProperty("type", ChannelMessageType.FILE.value)
        json.addProperty("require_auth", requireAuth)
        val fileJson = JsonObject()
        fileJson.addProperty("url", url)
        fileJson.addProperty("name", name)
        fileJson.addProperty("type", type)
        fileJson.addProperty("size", size)
        fileJson.addProperty("data", data)
        json.add("file", fileJson)
        json.add(
            "thumbnails", thumbnails.map { it.toJson() }.toJsonArray()
        )
        // The params are serialized with the same Gson instance that parsed them in the
        // constructor.
        AppUtils.addToJson(json, "params", params?.let { ConfigUtils.json.toJsonTree(it) })

        return json
    }

    /**
     * For example, params.fileName "a.pdf" with a parsed name "File" gives "a.pdf". Scheduled
     * params are consulted only when params is null or has no file name.
     */
    val name: String
        get() = params?.fileName ?: scheduledParams?.fileName ?: _name
    val url: String
        get() = params?.fileUrl ?: scheduledParams?.fileUrl ?: _url
    val scheduledParams: ScheduledFileMessageCreateParams?
        get() = scheduledInfo?.params as? ScheduledFileMessageCreateParams
    val size: Int
        get() = params?.fileSize ?: scheduledParams?.fileSize ?: _size
    /**
     * Returns overrideThumbnails when it is non-null, and otherwise the list parsed from JSON.
     */
    val thumbnails: List<FileMessageThumbnail>
        get() = overrideThumbnails ?: thumbnailItems
    val type: String
        get() = params?.mimeType ?: scheduledParams?.mimeType ?: _type
    /**
     * The setter only changes fallbackMessage. While params carries a non-null message, the getter
     * keeps returning that value.
     */
    override var message: String
        get() = params?.message ?: fallbackMessage
        set(fallbackMessage) {
            this.fallbackMessage = fallbackMessage
        }
    /**
     * Messages whose sender is from the server expose no create params, even if params were
     * parsed.
     */
    override val createParams: BaseMessageCreateParams?
        get() = if (sender.isFromServer) {
            null
        } else {
            params
        }
    override val channelUrl: String
        get() = super.channelUrl

    override fun toString(): String {
        return super.toString() + ", FileMessage(requireAuth=$requireAuth, name='$name', size=$size, type='$type', thumbnails=${thumbnails}, fileMessageCreateParams=${params})"
    }

}
