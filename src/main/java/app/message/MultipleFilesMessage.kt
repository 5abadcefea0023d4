/*
 * Parses a message that carries several files from a "files" list plus optional create params. It
 * writes the message back as a file-message type flagged with is_multiple_files_message. Each file
 * is serialized with flat file_name, file_type and file_size keys rather than a nested file
 * object.
 */
package app.message

import com.google.gson.JsonObject
import com.sendbird.android.params.BaseMessageCreateParams
import com.sendbird.android.params.MultipleFilesMessageCreateParams
import app.util2.AppUtils
import channel.handler.ChannelEventHandler
import config.ConfigUtils
import connection.ConnectionContext
import jsonutils.toJsonArray
import app.message3.MessageType

internal class MultipleFilesMessage(
    context: ConnectionContext,
    channelManager: ChannelEventHandler,
    obj: JsonObject
) :
    BaseMessage(context, channelManager, obj) {

    /**
     * Holds one item per object in "files", in input order. A missing list leaves it empty.
     */
    internal val files = ArrayList<MultipleFilesMessageItem>()
    private val params: MultipleFilesMessageCreateParams?

    init {
        files.addAll(AppUtils.getObjectListOrEmpty(obj, "files").map { MultipleFilesMessageItem(context, it) })

        val params = AppUtils.getJsonObject(obj, "params")
        // The params are deserialized with ConfigUtils.json and stay null when "params" is absent.
        this.params = params?.let { ConfigUtils.json.fromJson(it, MultipleFilesMessageCreateParams::class.java) }
    }

    override fun toJson(): JsonObject {
        val json = super.toJson()

        json.addProperty("type", MessageType.FILE_MESSAGE.value)
        json.addProperty("is_multiple_files_message", true)
        // The list is copied with toList before mapping, so later changes to files do not affect
        // this pass.
        val fileJsons = files.toList().map { file ->
            JsonObject().apply {
                addProperty("require_auth", file.requireAuth)
                addProperty("url", file.url)
                addProperty("file_name", file.fileName)
                addProperty("file_type", file.fileType)
                addProperty("file_size", file.fileSize)
                add(
                    "thumbnails",
                    file.thumbnails.map { it.toJson() }.toJsonArray()
                )
            }
        }
        // The mapped list is passed as the condition, and the JSON array is built only inside the
        // lambda.
        AppUtils.putIfCondition(json, "files", fileJsons) { fileJsons.toJsonArray() }

        // The params are written back with the same Gson instance that parsed them.
        AppUtils.addToJson(json, "params", params?.let { ConfigUtils.json.toJsonTree(it) })
        return json
    }

    override val createParams: BaseMessageCreateParams?
        get() {
            // Server-sent messages expose no create params, matching FileMessage.
            if (sender.isFromServer) return null

            return params
        }

    override val channelUrl: String
        get() = super.channelUrl
}
