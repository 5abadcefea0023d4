/*
 * Handles the outcome of a file upload for a file message that is being sent. On success, it
 * stores the returned upload URL info on the send command and rebuilds the pending entry's command
 * from that command and the creation params. On failure, it removes the pending entry from the
 * uploader and reports the error to the caller's holder. After either branch, it asks the uploader
 * to process the channel's queue.
 */
package app.message3

import com.sendbird.android.internal.message.UploadableFileUrlInfo
import com.sendbird.android.params.FileMessageCreateParams

import kotlin.jvm.internal.Lambda

import app.message.FileMessage
import app.cloud.CommonHelpers
import app.log.Logger
import app.task.DbResult
import app.task.DbResultSuccess
import app.task.DbResultError
import channel.BaseChannel
import channel.FileInfoHolder
import exception.SdkException

internal class FileUploadCallback(
    val fileMessage: FileMessage,
    val command: FileUploadCommand,
    val pendingState: PendingCommand,
    val params: FileMessageCreateParams,
    val sendManager: FileUploader,
    val channel: BaseChannel,
    val callback: FileInfoHolder
) : Lambda<Unit>(1), (Any?) -> Unit {
    override fun invoke(o: Any?) {
        // The input must be a DbResult, or this cast throws before any branch or queue processing
        // runs.
        val result = o as DbResult
        if (result is DbResultSuccess) {
            val uploadableFileUrlInfo = result.value as UploadableFileUrlInfo
            Logger.debugFormat(
                "sendFileMessage: upload file succeeded [$"
                        + fileMessage.reqId
                        + "]. uploadableFileUrlInfo: "
                        + uploadableFileUrlInfo
            )
            // The URL info is stored on the command before the send command is rebuilt, so
            // buildSendCommand receives a command that already carries it.
            command.fileInfo.uploadableFileUrlInfo = uploadableFileUrlInfo
            pendingState.command = CommonHelpers.buildSendCommand(
                command,
                params
            )
        } else {
            // A result that is neither success nor error skips both branches, and only the queue
            // processing below runs.
            if (result is DbResultError) {
                val exception = result.value as SdkException
                Logger.debugFormat(
                    "sendFileMessage: upload file failed [" + fileMessage.reqId + "]. error: " + exception
                )
                // The pending entry is taken out of the uploader before the failure is reported
                // and before the queue is processed again.
                sendManager.fileUploader.remove(
                    channel,
                    pendingState
                )
                sendManager.handleSendFailure(channel, fileMessage, exception, callback)
            }
        }

        // This runs after success and after failure, so the channel's queue is processed once per
        // upload outcome.
        sendManager.fileUploader.processQueue(channel)
    }
}
