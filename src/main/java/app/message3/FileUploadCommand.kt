/*
 * Request that sends a file message on a channel, wrapping the given file-info holder in
 * DbResultSuccess as its callback and exposing the uploadable file as fileInfo.
 */
package app.message3

import channel.BaseChannel
import channel.FileInfoHolder
import app.message.FileMessage
import app.request.BaseRequest
import app.task.DbResultSuccess
import com.sendbird.android.message.UploadableFileInfo

internal class FileUploadCommand(
    channel: BaseChannel,
    message: FileMessage,
    uploadableFileInfo: UploadableFileInfo,
    callback: FileInfoHolder,
    sendContext: ChatContext,
    apiContext: ChatContext
) : BaseRequest(
    channel = channel,
    message = message,
    callback = DbResultSuccess(callback),
    sendContext = sendContext,
    apiContext = apiContext
) {
    val fileInfo: UploadableFileInfo = uploadableFileInfo
}
