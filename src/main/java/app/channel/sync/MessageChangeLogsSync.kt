/*
 * Pages through one channel's message changelog. It starts from the SyncCallback's token or
 * default timestamp and follows each returned next token. run loops and calls fetchChangeLogs per
 * page. fetchChangeLogs sends a MessageChangelogRequest, builds messages from the updated entries,
 * collects the deleted message IDs and the latest timestamp seen, writes both to the local cache
 * and returns a SameInitRunnable, which run passes to the consumer. 400111 failures reset the
 * token and retry, up to three failures per run. The lifecycle ends as DONE or DISPOSED.
 */
package app.channel.sync

import androidx.glance.appwidget.protobuf.toTokenOrTimestamp

import api.request.ComposeScope

import app.log.Logger2

import app.message.ReplyType

import app.task.DbResult
import app.task.DbResultError
import app.task.DbResultSuccess
import app.task.ErrorResponse
import app.task.SuccessResponse

import app.ui.TimestampTracker

import base.BaseRequest

import channel.BaseChannel
import channel.ChannelManager
import channel.handler.ChannelEventHandler

import com.google.gson.JsonObject

import connection.ConnectionContext

import errors.IllegalEnumException

import exception.ChatException
import exception.InvalidTimestampException

import json.getBooleanOrDefault
import json.getLongOrNull
import json.getObjectListOrEmpty
import json.getStringOrDefault

import messages.createMessage2

import payload.MessagePayloadFilter

import queryparams.MessageChangeLogsParams

import request.MessageChangelogRequest

import sink.ResultSink

import tokensource.SyncCallback

/**
 * Requests the message changelogs of a channel with a token or a timestamp
 * and returns the updated and deleted messages and the next token.
 *
 * @param context the connection context.
 * @param channel the channel whose messages are synced.
 * @param params the payload filter and reply type of the request.
 * @param tokenDataSource the source of the changelog token and the default timestamp.
 */
internal class MessageChangeLogsSync(
    context: ConnectionContext,
    channelManager: ChannelEventHandler,
    private val channel: BaseChannel,
    private val params: MessageChangeLogsParams,
    private val tokenDataSource: SyncCallback,
) : BaseRequest(context, channelManager) {

    /**
     * Counts 400111 failures over a whole run, across pages. It is reset only when run starts.
     */
    private var retryCount: Int = 0

    override fun checkValid() {
        super.checkValid()

        Logger2.debugFormat(">> MessageChangeLogsSync::checkValid()")

        // An empty token together with a default timestamp of 0 or below throws the same 400111
        // code that run retries on.
        if (tokenDataSource.getToken().isNullOrEmpty() && tokenDataSource.getDefaultTimestamp() <= 0) {
            Logger2.debugFormat("token is null or empty (${tokenDataSource.getToken()}) and defaultTimestamp is less than 0 (${tokenDataSource.getDefaultTimestamp()}).")
            throw ChatException("Invalid token and ts", 400111)
        }
    }

    override val tag: String
        get() = MessageChangeLogsSync::class.simpleName ?: ""

    @Throws(Exception::class)
    private fun fetchChangeLogs(
        channel: BaseChannel,
        tokenOrTimestamp: DbResult,
        messagePayloadFilter: MessagePayloadFilter,
        replyType: ReplyType,
    ): SameInitRunnable {
        // isSubChannel is true when the channel is a ChannelManager.
        val result = requestSync(
            request = MessageChangelogRequest(
                isSubChannel = channel is ChannelManager,
                channelUrl = channel.url,
                tokenOrTimestamp = tokenOrTimestamp,
                payloadFilter = messagePayloadFilter,
                replyType = replyType,
                scope = ComposeScope.BACK_SYNC,
            ),
        )
        when (result) {
            is SuccessResponse -> {
                val context = context
                val channelManager = channelManager as ChannelEventHandler
                val jsonObject = result.result as JsonObject
                // Entries that createMessage2 cannot turn into a message are dropped.
                val message2List = jsonObject.getObjectListOrEmpty("updated")
                    .mapNotNull { messageDataJson ->
                        context.createMessage2(
                            channelManager = channelManager,
                            messageDataJson = messageDataJson,
                            channelUrl = channel.url,
                            channelType = channel.type,
                        )
                    }

                // Tracks the latest of each message's createdAt and updatedAt and of each deletedAt.
                val timestampTracker = TimestampTracker(1)
                // Each updated message contributes the later of its createdAt and updatedAt. For
                // example, createdAt 100 and updatedAt 250 feed 250.
                message2List.forEach { message2 ->
                    timestampTracker.update(maxOf(message2.createdAt, message2.updatedAt))
                }

                val deleteList = jsonObject.getObjectListOrEmpty("deleted")
                // Deleted entries without deleted_at add nothing to the tracker. Entries without
                // message_id are left out of the ID list.
                deleteList.forEach { messageDataJson ->
                    val deletedAtLong = messageDataJson.getLongOrNull("deleted_at")
                    if (deletedAtLong != null) {
                        timestampTracker.update(deletedAtLong)
                    }
                }

                val deletedMessageIds = deleteList
                    .mapNotNull { it.getLongOrNull("message_id") }

                val hasMore = jsonObject.getBooleanOrDefault("has_more", false)

                // A missing next becomes "", so the token is never null, and an empty token ends
                // paging in run.
                val nextString = jsonObject.getStringOrDefault("next", "")

                val maxTimestamp = synchronized(timestampTracker.lock) {
                    timestampTracker.value
                }

                // The result is built before the cache writes. The deleted IDs reach the consumer
                // whether or not they were removed from the cache.
                val resultObj = SameInitRunnable(
                    updatedList = message2List,
                    deletedMessageIds = deletedMessageIds,
                    hasMore = hasMore,
                    token = nextString,
                    maxTimestamp = maxTimestamp,
                )

                channelManager.getLocalCacheManager().upsertMessages(channel = channel, messageList = message2List)
                // Deleted messages are removed from the cache only while the channel is active.
                // Updated messages are upserted either way.
                if (channel.isActive) {
                    channelManager.getLocalCacheManager().deleteMessagesByIds(channelUrl = channel.url, messageIdList = deletedMessageIds)
                }

                return resultObj
            }

            is ErrorResponse -> {
                throw result.error
            }

            else -> throw IllegalEnumException()
        }
    }

    /**
     * Concurrent run calls on one instance are serialized, since they share retryCount and the
     * lifecycle.
     */
    @Synchronized
    fun run(consumer: DbResultConsumer) {
        retryCount = 0
        Logger2.debugFormat(">> MessageChangeLogsSync::run() $this")
        updateLifeCycle(LifeCycle.RUNNING)
        var tokenOrTimestamp: DbResult = tokenDataSource.toTokenOrTimestamp()
        var hasMore = true
        try {
            while (hasMore && isRunnable()) {
                Logger2.debugFormat("retryCount: $retryCount")
                // Elvis binds tighter than <, so only a DbResultError start point is checked. A
                // value of -5 throws InvalidTimestampException before any request is sent. A
                // DbResultSuccess counts as 0 and passes.
                if ((tokenOrTimestamp as? DbResultError)?.value ?: 0L < 0) {
                    InvalidTimestampException("ts should not be a negative value.", 5).also {
                        Logger2.warn(it.message)
                        throw it
                    }
                }
                val result: SameInitRunnable
                try {
                    result = fetchChangeLogs(
                        channel = channel,
                        tokenOrTimestamp = tokenOrTimestamp,
                        messagePayloadFilter = params.messagePayloadFilter,
                        replyType = params.replyType,
                    )
                    // The start point is replaced even when the token is empty. The loop then
                    // stops, so the empty token is never sent.
                    tokenOrTimestamp = DbResultSuccess(result.token)
                    if (result.token.isEmpty()) {
                        Logger2.debugFormat("token is [${result.token}]. turning off hasMore (actual ${result.hasMore}).")
                        hasMore = false
                    } else {
                        hasMore = result.hasMore
                    }
                } catch (e: Exception) {
                    Logger2.debugFormat("message changelog api error: $e")
                    // Trace: failures 1 and 2 reset the token, rebuild the start point and retry
                    // through continue, which rechecks hasMore and isRunnable. Failure 3 is
                    // rethrown as it is. Any other exception is wrapped in a ChatException with
                    // code 0.
                    if ((e as? ChatException)?.code == 400111) {
                        tokenDataSource.resetToken()
                        tokenOrTimestamp = tokenDataSource.toTokenOrTimestamp()
                        retryCount++
                        if (retryCount >= 3) {
                            Logger2.debugFormat("exceeded max retry count.")
                            throw e
                        } else {
                            continue
                        }
                    } else {
                        throw ChatException(0, e)
                    }
                }

                (consumer as ResultSink<SameInitRunnable>).onResult(result)
            }
        } finally {
            // hasMore is still true if isRunnable stopped the loop or an exception escaped,
            // including the negative timestamp check. That ends as DISPOSED. DONE follows only
            // after the last page.
            if (hasMore) {
                updateLifeCycle(lifeCycle = LifeCycle.DISPOSED)
            } else {
                updateLifeCycle(lifeCycle = LifeCycle.DONE)
            }
        }
        Logger2.debugFormat("retryCount: $retryCount")
    }

    override fun toString(): String =
        "MessageChangeLogsSync(channel=${channel.url}, params=$params, tokenDataSource=$tokenDataSource) ${super.toString()}"
}
