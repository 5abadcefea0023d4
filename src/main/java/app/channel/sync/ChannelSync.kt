/*
 * Loads the group channel list page by page for a GroupChannelListQuery, reading and advancing the
 * query's own token and hasNext. run loops while isRunnable holds and calls fetchNext. fetchNext
 * sends a ChannelListRequest built from the query's filters, stores the returned channels in the
 * database and returns their URLs. Each page's URLs are wrapped in a ChannelSyncResult for the
 * consumer. A 400111 failure clears the token, both in memory and in preferences, and restarts
 * from the first page. On exit the lifecycle becomes DONE if no next page remains, otherwise
 * DISPOSED.
 */
package app.channel.sync

import api.request.ComposeScope

import app.cache2.StorageTarget

import app.chat.query.GroupChannelListQuery
import app.log.LogTag
import app.log.Logger2

import app.task.ErrorResponse
import app.task.SuccessResponse

import base.BaseRequest

import callback.ResultConsumer

import channel.handler.ChannelEventHandler

import channellist.ChannelListRequest

import com.google.gson.JsonObject

import connection.ConnectionContext

import errors.IllegalEnumException

import exception.ChatException

import json.addToJson
import json.getLongOrNull
import json.getObjectListOrEmpty
import json.getStringOrDefault

import preference.PreferenceKeySet

import prefs.AppPreferences

import store.ChatPreferences

import util.ListUtils

internal class ChannelSync(
    context: ConnectionContext,
    channelManager: ChannelEventHandler,
    private val query: GroupChannelListQuery,
    private val syncTag: String,
) : BaseRequest(context, channelManager) {

    /**
     * Copied onto every ChannelListRequest this instance sends.
     */
    var isInitialized: Boolean = true

    @Throws(Exception::class)
    private fun fetchNext(): ArrayList<String> {
        Logger2.logFormatted(LogTag.CHANNEL_SYNC, ">> ChannelSync[$syncTag]::nextBlocking(). hasNext: ${query.hasNext}, token: ${query.token}")
        // List filters are passed as copies made with ListUtils.copyOf. A createdAfter or
        // createdBefore whose text is exactly 13 characters is divided by 1000, so 1234567890123
        // becomes 1234567890. Values of any other length pass unchanged.
        val result = requestSync(
            request = ChannelListRequest(
                token = query.token,
                limit = query.limit,
                includeEmpty = query.includeEmpty,
                includeFrozen = query.includeFrozen,
                order = query.order.value,
                metaDataOrderKeyFilter = query.metaDataOrderKeyFilter,
                membersFilter = query.params.membersFilter,
                uuidsIncludeFilter = null,
                userIdsIncludeFilter = query.userIdsIncludeFilterQueryType,
                nicknameContainsFilter = query.searchQuery,
                nicknameStartsWithFilter = query.searchFields?.let { ListUtils.copyOf(it) },
                customTypeStartsWithFilter = query.customTypeStartsWithFilter,
                myMemberStateFilter = query.myMemberStateFilter,
                channelUrlsFilter = query.channelUrlsFilter?.let { ListUtils.copyOf(it) },
                channelNameStartsWithFilter = query.channelNameContainsFilter,
                customTypesFilter = query.customTypesFilter?.let { ListUtils.copyOf(it) },
                includeMetaData = query.includeMetadata,
                superModeFilter = query.superChannelFilter,
                publicModeFilter = query.publicChannelFilter,
                unreadFilter = query.unreadChannelFilter,
                hiddenModeFilter = query.hiddenChannelFilter,
                metaDataKey = query.metaDataKey,
                metaDataValues = query.metaDataValues?.let { ListUtils.copyOf(it) },
                metaDataValueStartsWith = query.metaDataValueStartsWith,
                isOpenChannel = query.includeOpen,
                createdAfter = query.createdAfter?.let { if (it.toString().length == 13) it / 1000 else it },
                createdBefore = query.createdBefore?.let { if (it.toString().length == 13) it / 1000 else it },
                userId = context.session.state.currentUser?.userId,
                scope = ComposeScope.BACK_SYNC,
                queryTypeFilter = query.queryTypeFilter,
                sortFilter = query.sortFilter,
            ).apply {
                isInitialized = this@ChannelSync.isInitialized
            },
        )
        when (result) {
            is SuccessResponse -> {
                val jsonObject = result.result as JsonObject
                // A missing next becomes an empty string, which marks the query as finished. The
                // token is stored even when empty, so query.token is "" after the last page.
                val token = jsonObject.getStringOrDefault("next", "")

                if (token.isEmpty()) {
                    query.hasNext = false
                }
                query.token = token

                // Every channel JSON in the page gets the page's ts before it is stored.
                val ts = jsonObject.getLongOrNull("ts")
                val channelJsons = jsonObject.getObjectListOrEmpty("channels")
                channelJsons.forEach { jsonObject ->
                    jsonObject.addToJson("ts", ts)
                }

                // The channels are stored in the database only. The returned URLs are what run
                // passes on.
                return (channelManager as ChannelEventHandler).upsertChannelUrls(
                    channels = channelJsons,
                    targets = StorageTarget.DB,
                )
            }

            is ErrorResponse -> {
                throw result.error
            }

            else -> {
                throw IllegalEnumException()
            }
        }
    }

    @Synchronized
    fun run(consumer: DbResultConsumer) {
        Logger2.logTagged(LogTag.CHANNEL_SYNC, "[$syncTag] query order: ${query.order}, limit: ${query.limit}, hasNext: ${query.hasNext}")
        updateLifeCycle(LifeCycle.RUNNING)
        try {
            // Each pass fetches one page. The loop ends when isRunnable fails, which includes
            // query.hasNext turning false after the last page.
            while (isRunnable()) {
                val urlList: ArrayList<String>
                try {
                    urlList = fetchNext()
                } catch (e: Exception) {
                    // On 400111, the token is cleared both in the query and in the preference
                    // keyed by the query's order. hasNext is then forced true, so the next pass
                    // starts again from the first page. Other exceptions are wrapped in a
                    // ChatException with code 0.
                    if ((e as? ChatException)?.code == 400111) {
                        query.token = ""
                        AppPreferences.putString(
                            ChatPreferences.store,
                            PreferenceKeySet.groupChannelListTokenKey(query.order),
                            "",
                        )
                        query.hasNext = true
                        continue
                    } else {
                        throw ChatException(0, e)
                    }
                }
                Logger2.logTagged(LogTag.CHANNEL_SYNC, "[$syncTag] next() result list : ${urlList.size}, hasNext: ${query.hasNext}, token: ${query.token}")
                // token and hasNext are read after fetchNext has updated the query, so they
                // describe where the next page would start.
                val result = ChannelSyncResult(
                    urlList = urlList,
                    token = query.token,
                    hasNext = query.hasNext,
                )
                (consumer as ResultConsumer<ChannelSyncResult>).accept(result)
            }
        } finally {
            // DONE only when the last page was reached. If useCache turned false, the base check
            // failed or an exception escaped, hasNext stays true and the lifecycle becomes
            // DISPOSED.
            if (!query.hasNext) {
                updateLifeCycle(LifeCycle.DONE)
            } else {
                updateLifeCycle(LifeCycle.DISPOSED)
            }
        }
        Logger2.logTagged(LogTag.CHANNEL_SYNC, "[$syncTag] Finished running")
    }

    override fun toString(): String = "ChannelSync(query=$query) ${super.toString()}"

    override val tag: String
        get() = ChannelSync::class.simpleName ?: ""

    /**
     * Adds two conditions to the base check: caching must be on in the connection context, and the
     * query must still have a next page.
     */
    override fun isRunnable(): Boolean {
        Logger2.logFormatted(LogTag.CHANNEL_SYNC, "lifeCycle: $lifeCycle, useCache: ${context.useCache.get()}, hasNext: ${query.hasNext}")
        return super.isRunnable() && context.useCache.get() && query.hasNext
    }
}
