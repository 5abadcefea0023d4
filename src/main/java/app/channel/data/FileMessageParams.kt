/*
 * Describes an outgoing FILE command and turns it into JSON. The shared fields come from
 * toBaseJson. The first file's details are then written as top-level keys, and every file is
 * written again inside a files list. The callback field is what getCallback returns.
 */
package app.channel.data

import protocol.CommandType
import app.message.AppleCriticalAlertOptions
import app.message.MentionType
import app.message.MessageType
import app.util2.AppUtils
import com.google.gson.JsonObject
import com.sendbird.android.internal.message.UploadableFileUrlInfo
import json.JsonPropertyAdder
import command.CommandCallback

class FileMessageParams(id: String?, createdAt: Long, channelUrl: String, message: String?, customType: String?, data: String?, mentionType: MentionType?, mentionedUserIds: List<String>?, messageType: MessageType?, mentionedUsers: List<User>?, appleCriticalAlertOptions: AppleCriticalAlertOptions?, isGlobalBlock: Boolean, isReplyToChannel: Boolean, fileCount: Int, fileInfos: List<UploadableFileUrlInfo>, updatedAt: Long?) : OutgoingMessageParams(CommandType.FILE, id, message, createdAt, channelUrl, customType, data, mentionType, mentionedUserIds, messageType, mentionedUsers, appleCriticalAlertOptions, isGlobalBlock, isReplyToChannel, updatedAt) {
    /**
     * Public and mutable, and null until something assigns it; getCallback returns whatever is
     * stored here.
     */
    @JvmField
    var callback: CommandCallback? = null
    /**
     * Kept exactly as passed in and never checked against fileInfos.size.
     */
    public final var fileCount: Int
        private set
    public final var fileInfos: List<UploadableFileUrlInfo>
        private set

    init {
        this.fileCount = fileCount
        this.fileInfos = fileInfos
    }

    override fun toJson(): JsonObject {
        val obj: JsonObject = toBaseJson()
        // first() throws NoSuchElementException on an empty list, so toJson needs at least one
        // file info. With three files, only the first supplies url, name, type, size, thumbnails
        // and require_auth.
        val uploadableFileUrlInfo: UploadableFileUrlInfo = fileInfos.first()
        val json: JsonObject = obj
        AppUtils.addToJson(json, "url", uploadableFileUrlInfo.fileUrl)
        AppUtils.addToJson(json, "name", uploadableFileUrlInfo.fileName)
        AppUtils.addToJson(json, "type", uploadableFileUrlInfo.fileType)
        // Unlike the other top-level file fields, size is written with addProperty directly rather
        // than through AppUtils.addToJson.
        json.addProperty("size", uploadableFileUrlInfo.fileSize)
        AppUtils.addToJson(json, "thumbnails", uploadableFileUrlInfo.thumbnails)
        AppUtils.putIfCondition(
            json,
            "require_auth",
            uploadableFileUrlInfo.requireAuth,
            JsonPropertyAdder(uploadableFileUrlInfo, 8)
        )
        // The list is sized to fileInfos up front. Each entry is that file info's own toJson
        // output, kept in list order.
        val fileJsonList = ArrayList<JsonObject>(fileInfos.size)
        for (uploadableFileUrlInfo2 in fileInfos) {
            fileJsonList.add(uploadableFileUrlInfo2.toJson())
        }
        val fileInfoList = fileJsonList
        AppUtils.putIfCondition(
            json,
            "files",
            fileInfoList,
            JsonPropertyAdder(
                fileInfoList,
                10
            )
        )
        return json
    }

    override fun getCallback(): CommandCallback? {
        return callback
    }
}
