/*
 * Pages through the current user's group channel changelog. It starts from the SyncCallback's
 * token or default timestamp and follows each returned next token. run drives the loop and calls
 * fetchChangeLogs once per page. fetchChangeLogs sends a UserChannelChangelogRequest, stores
 * updated channels in the database, marks deleted ones in the local cache and returns a
 * ChannelChangeLogsResult, which run hands to the consumer. Failures with code 400111 reset the
 * token and retry, up to three such failures per run. The lifecycle ends as DONE or DISPOSED.
 */
package app.channel.sync

import androidx.glance.appwidget.protobuf.toTokenOrTimestamp

import api.request.ComposeScope

import app.cache2.LocalCacheTask
import app.cache2.StorageTarget

import app.log.LogTag
import app.log.Logger2

import app.task.DbResult
import app.task.DbResultSuccess
import app.task.ErrorResponse
import app.task.SuccessResponse

import base.BaseRequest

import channel.GroupChannel
import channel.handler.ChannelEventHandler

import com.google.gson.JsonObject

import connection.ConnectionContext

import errors.IllegalEnumException

import exception.ChatException

import json.getBooleanOrDefault
import json.getListOrEmpty
import json.getLongOrNull
import json.getObjectListOrEmpty
import json.getStringOrNull

import queryparams.ChangelogQueryParams

import request.UserChannelChangelogRequest

import tokensource.SyncCallback

internal class ChannelChangeLogsSync(
    context: ConnectionContext,
    channelManager: ChannelEventHandler,
    private val params: ChangelogQueryParams,
    private val tokenDataSource: SyncCallback,
) : BaseRequest(context, channelManager) {

    /**
     * Counts 400111 failures within one run. It is reset only when run starts, not after a
     * successful page, so failures on different pages add up.
     */
    private var retryCount: Int = 0

    var isInitialized: Boolean = true

    override fun checkValid() {
        super.checkValid()

        Logger2.debugFormat(">> ChannelChangeLogsSync::checkValid()")

        // Rejects a sync with nothing to start from. For example, an empty token with a default
        // timestamp of 0 throws. The 400111 code is the same one run treats as retryable.
        if (tokenDataSource.getToken().isNullOrEmpty() && tokenDataSource.getDefaultTimestamp() <= 0) {
            Logger2.debugFormat("token is null or empty (${tokenDataSource.getToken()}) and defaultTimestamp is less than 0 (${tokenDataSource.getDefaultTimestamp()}).")
            throw ChatException("Invalid token and ts", 400111)
        }
    }

    override val tag: String
        get() = ChannelChangeLogsSync::class.simpleName ?: ""

    @Throws(Exception::class)
    private fun fetchChangeLogs(tokenOrTimestamp: DbResult): ChannelChangeLogsResult {
        Logger2.debugFormat("getMyGroupChannelChangeLogsBlocking($tokenOrTimestamp)")

        val userId = context.session.state.currentUser?.userId
        val result = requestSync(
            request = UserChannelChangelogRequest(
                tokenOrTimestamp = tokenOrTimestamp,
                params = params,
                userId = userId,
                scope = ComposeScope.BACK_SYNC,
            ).apply {
                isInitialized = this@ChannelChangeLogsSync.isInitialized
            },
        )
        when (result) {
            is SuccessResponse -> {
                val channelManager = channelManager as ChannelEventHandler
                val jsonObject = result.result as JsonObject
                Logger2.debugFormat("ChannelChangeLogsResult::newInstance(keepInMem=false): $jsonObject")
                // The page's ts is stamped into every updated channel's JSON before it is stored.
                // Without a ts, the JSON is stored as received.
                val ts = jsonObject.getLongOrNull("ts")
                val updatedJsonList = jsonObject.getObjectListOrEmpty("updated")
                if (ts != null) {
                    updatedJsonList.forEach {
                        it.addProperty("ts", ts)
                    }
                }

                val updatedChannelUrls = channelManager.upsertChannelUrls(
                    channels = updatedJsonList,
                    targets = StorageTarget.DB,
                )
                // Reads each stored channel back from the local cache by URL. URLs with no cached
                // channel, and channels that are not GroupChannel, are dropped, so updatedChannels
                // can be shorter than updatedChannelUrls.
                val updatedChannels = updatedChannelUrls
                    .mapNotNull { channelManager.getLocalCacheManager().getChannelByUrl(channelUrl = it) }
                    .filterIsInstance<GroupChannel>()

                val deletedUrls = jsonObject.getListOrEmpty<String>("deleted")
                // Deletions are applied to the local cache before the result is returned, so the
                // consumer sees a cache that already reflects them.
                channelManager.getLocalCacheManager().updateDeletedChannels(channelUrls = deletedUrls, false)
                // A missing has_more counts as false. A missing next gives a null token.
                val hasMore = jsonObject.getBooleanOrDefault("has_more", false)
                val token = jsonObject.getStringOrNull("next")

                return ChannelChangeLogsResult(
                    updatedChannels = updatedChannels,
                    updatedChannelUrls = updatedChannelUrls,
                    deletedChannelUrls = deletedUrls,
                    hasMore = hasMore,
                    token = token,
                )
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
        Logger2.debugFormat(">> ChannelChangeLogsSync::run()")
        updateLifeCycle(LifeCycle.RUNNING)
        // This is the first page's start point. Later pages replace it with DbResultSuccess
        // wrapping the previous page's token.
        var tokenOrTimestamp: DbResult = tokenDataSource.toTokenOrTimestamp()
        var hasMore = true
        try {
            while (hasMore && isRunnable()) {
                Logger2.debugFormat("retryCount: $retryCount")
                val result: ChannelChangeLogsResult
                try {
                    result = fetchChangeLogs(tokenOrTimestamp)
                    // A null or empty token ends paging even when has_more is true. In that case
                    // tokenOrTimestamp keeps its previous value.
                    if (result.token.isNullOrEmpty()) {
                        Logger2.logFormatted(
                            LogTag.CHANNEL_SYNC,
                            "token is [${result.token}]. turning off hasMore (actual ${result.hasMore}).",
                        )
                        hasMore = false
                    } else {
                        tokenOrTimestamp = DbResultSuccess(result.token)
                        hasMore = result.hasMore
                    }
                } catch (e: Exception) {
                    Logger2.debugFormat("channel changelog api error with token: $e")
                    // Trace: the first failure sets retryCount to 1 and retries, the second sets
                    // it to 2 and retries, and the third sets it to 3 and is rethrown. Each retry
                    // resets the SyncCallback token and rebuilds the start point. continue
                    // rechecks hasMore and isRunnable. Any other exception is wrapped in a
                    // ChatException with code 0.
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

                (consumer as LocalCacheTask).onChangelogSynced(result)
            }
        } finally {
            // hasMore is still true if isRunnable stopped the loop or an exception escaped, giving
            // DISPOSED. DONE means the last page was consumed.
            if (hasMore) {
                updateLifeCycle(LifeCycle.DISPOSED)
            } else {
                updateLifeCycle(LifeCycle.DONE)
            }
        }
        Logger2.debugFormat("retryCount: $retryCount")
    }

    override fun toString(): String = "ChannelChangeLogsSync(params=$params, tokenDataSource=$tokenDataSource) ${super.toString()}"
}
