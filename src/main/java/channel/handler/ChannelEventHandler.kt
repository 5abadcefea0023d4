/*
 * Turns incoming server commands into channel cache updates and listener callbacks. onEvent
 * resolves the command's channel from the cache, or through getChannel over the API, and notes
 * whether it was cached beforehand; then it dispatches by command type, and channel events go on
 * to handleChannelEvent and handleMuteEvent. Changed channels are written back with upsertChannel
 * under the channel data source lock, and user snapshots are refreshed with updateUsers. Listeners
 * are reached through six Broadcaster queues, which broadcastAll, broadcastGroup and
 * broadcastReady address in fixed groups. fillMessageGap stores the sender of an earlier message
 * and requests a fetch of the messages between it and a new one.
 */
package channel.handler

import androidx.room.I_2
import api.ApiClient
import appsettings.GetAppSettingsRequest
import broadcast.Broadcaster
import cache.CacheDatabase
import cache.ChannelUpsertType
import cache.LocalCacheManager
import app.cache2.UserDataSource
import cache.UserUpdate
import channel.BaseChannel
import channel.ChannelType
import channel.FeedChannel
import channel.GroupChannel
import channel.HiddenState
import channel.MessageOffsets
import channel.OpenChannel
import channel.Role
import com.google.crypto.tink.shaded.protobuf.T_2
import com.google.firebase.crashlytics.internal.common.d_2
import com.google.firebase.database.connection.c_2
import com.google.gson.JsonObject
import command.ApiRequest
import command.Command
import command.ConnectionCommand
import commands.ChannelEventCommand
import commands.DeletedMessageCommand
import commands.DeliveryCommand
import commands.MemberCountCommand
import commands.NewMessageCommand
import commands.PollUpdateCommand
import commands.PollVoteCommand
import commands.ReactionCommand
import commands.ReadCommand
import commands.ThreadInfoCommand
import commands.UpdatedMessageCommand
import config.LocalCacheConfig
import connection.Connected
import connection.Disconnected
import context.SdkContext
import event.EventListener
import exceptions.InvalidArgumentException
import exceptions.SdkException
import factory.MessageFactory
import feedchannel.GetFeedChannelRequest
import groupchannel.GetGroupChannelRequest
import helpers.ChannelUtils
import json.getLongOrDefault
import json.getLongOrNull
import json.getStringOrDefault
import json.getStringOrNull
import app.log.LogLevel
import log.Logger
import message.BaseMessage
import app.message3.MessageChunk
import messagemanager.MessageManager
import messageutil.MessageUtils
import openchannel.GetOpenChannelRequest
import parsing.JsonHelper
import app.poll.PollEvent
import received.ReceivedCommand
import received.UserEventCommand
import registry.EnteredChannels
import request.RequestQueue
import settings.AppSettings
import stats.StatsCollectorManager
import sync.MessageSyncParams
import sync.MessageSyncType
import user.Member
import user.MemberState
import user.MutedState
import user.RestrictedUser
import user.RestrictionType
import user.User
import userdata.UserEventCategory
import util.CancelableTimer
import app.task.NamedThreadFactory
import app.task.Response
import util.TimestampOrToken
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handles channel sync event.
 */
internal class ChannelEventHandler(
    val context: SdkContext,
    val requestQueue: RequestQueue,
    db: CacheDatabase,
    val statsCollectorManager: StatsCollectorManager
) : EventListener {

    /**
     * Timer replaced on every Connected command and stopped on Disconnected; the old instance is
     * stopped before a new one is stored, so the field holds the one most recently started.
     */
    var throttler: CancelableTimer? = null
    /**
     * Built on first access from this handler and the constructor's db parameter, which is kept
     * nowhere else, so every cache access in this class goes through this instance.
     */
    val localCacheManager: LocalCacheManager by lazy { LocalCacheManager(context, this, db) }
    /**
     * Handed to each channel object created by createChannelInstance, so all channels built here
     * share one message manager.
     */
    val messageManager: MessageManager by lazy { MessageManager(context, this, statsCollectorManager) }

    /**
     * Reading this forces creation of localCacheManager, because it is taken from that manager's
     * userDataSource.
     */
    val lazyValue: UserDataSource by lazy { localCacheManager.userDataSource }

    /**
     * Cached pool: threads are created on demand and idle ones are reused, with names supplied by
     * the given thread factory.
     */
    val cachedExecutor: ExecutorService = Executors.newCachedThreadPool(NamedThreadFactory("cm-gcw"))

    // Runs the cache writes of updated users.
    val singleExecutor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory("cm-uw"))

    /**
     * Enter/exit queue
     */
    val pendingQueue = Broadcaster<ChannelHandler>(true)

    /**
     * Reached by broadcastAll and broadcastGroup, but not by broadcastReady.
     */
    val deferredQueue = Broadcaster<ChannelHandler>(true)

    /**
     * Reached only by broadcastAll(true) and by the direct feed-channel read-status broadcast in
     * onEvent; broadcastAll(false) leaves it out.
     */
    val syncQueue = Broadcaster<ChannelHandler>(true)

    /**
     * Reached only through broadcastReady.
     */
    val readyQueue = Broadcaster<ChannelHandler>(false)

    /**
     * Every broadcast helper notifies this queue first.
     */
    val eventQueue = Broadcaster<ChannelHandler>(false)

    /**
     * Reached by broadcastAll and broadcastReady, and directly for feed-channel read-status
     * updates.
     */
    val updateQueue = Broadcaster<ChannelHandler>(false)

    /**
     * Starts false.
     */
    val running = AtomicBoolean(false)

    /**
     * Runnables replayed on the next Connected command while a current user is set; every access
     * must synchronize on this list, as the Connected branch does.
     */
    val pendingList = ArrayList<Runnable>()

    /**
     * Handles one command on the calling thread: it resolves the channel, updates the in-memory
     * and database cache, broadcasts to the queues for the command type, and calls
     * completionHandler last. A command type with no branch here still reaches completionHandler.
     * An exception that escapes a branch skips completionHandler, because nothing here catches it.
     */
    override fun onEvent(command: Command, completionHandler: () -> Unit) {
        // Only a ReceivedCommand that carries a channel url gets a channel; every other command
        // runs with channel null and cacheExisted false. cacheExisted is worked out before
        // getChannel because an API fetch in getChannel upserts the channel into memory and the
        // database, so a check made afterwards would always find it.
        val (channel, cacheExisted) = if (command is ReceivedCommand && command.hasChannelUrl()) {
            val channelUrl = command.json.getStringOrDefault("channel_url", "")
            val channelDataSource = localCacheManager.channelDataSource
            // An empty url gives false at once; otherwise the in-memory map is checked first, and
            // the database is queried only when memory has no entry.
            val cacheExisted = channelUrl.isNotEmpty() &&
                (channelDataSource.channels.containsKey(channelUrl) ||
                    channelDataSource.execute(false) { db -> db.hasChannel(channelUrl) })
            val channelType = ChannelType.from(command.json.getStringOrDefault("channel_type", ""))
            // allowCache true returns a cached channel that is not dirty without a network call;
            // otherwise the channel is fetched, and on failure a dirty cached copy is used if one
            // exists.
            try {
                Pair<BaseChannel?, Boolean>(getChannel(channelType, channelUrl, true), cacheExisted)
            } catch (e: SdkException) {
                // A failed lookup is only logged at debug level; the command continues with
                // channel null and cacheExisted false, so every channel-specific branch below
                // skips it.
                Logger.log(Logger.defaultTag.tag(), LogLevel.DEBUG, Logger.getStackTraceString(e))
                Pair<BaseChannel?, Boolean>(null, false)
            }
        } else {
            Pair<BaseChannel?, Boolean>(null, false)
        }
        Logger.d("onEvent(command: $command, channel: ${channel?.summarizedToString()}, cacheExisted: $cacheExisted)")
        when (command) {
            is ConnectionCommand -> when (command) {
                is Connected -> {
                    // The previous timer, if any, is stopped before the new one is created, so a
                    // reconnect does not leave two timers running.
                    throttler?.stop(false)
                    val timer = CancelableTimer("cm-tss", 1000L, 1000L, true, d_2(this, 27))
                    // Stored before start so that a Disconnected command arriving later can stop
                    // this exact instance.
                    throttler = timer
                    timer.start()
                    // Without a current user the queued runnables stay in the list and wait for a
                    // later Connected command.
                    if (context.currentUser != null) {
                        synchronized(pendingList) {
                            // The list is copied and cleared before any runnable runs. The monitor
                            // is reentrant, so a runnable that adds to pendingList from this
                            // thread succeeds; its entry is not run in this pass and is not
                            // removed by the clear, so it waits for the next Connected.
                            val readyEvents = ArrayList<Runnable>()
                            for (pending in pendingList) {
                                readyEvents.add(pending)
                            }
                            pendingList.removeAll { true }
                            for (pending in readyEvents) {
                                pending.run()
                            }
                        }
                    }
                }

                is Disconnected -> {
                    // A disconnect only stops the timer; pendingList is left untouched.
                    throttler?.stop(false)
                }
            }

            is ReactionCommand -> {
                Logger.d("handleReactionCommand(command: $command, channel: ${channel?.summarizedToString()})")
                // Feed channels and unresolved channels are ignored. The cached message is updated
                // only when message caching is on, but listeners are told either way; false leaves
                // out syncQueue.
                if (channel != null && channel !is FeedChannel) {
                    if (channel.isMessageCachingEnabled()) {
                        val channelUrl = channel.url
                        val event = command.reactionEvent
                        val messageDataSource = localCacheManager.messageDataSource
                        Logger.d(">> MessageDataSource::updateReaction()")
                        messageDataSource.execute<BaseMessage?>(null) { db -> db.updateReaction(channelUrl, event) }
                    }
                    broadcastAll(false) { it.onReactionUpdated() }
                }
            }

            is ReadCommand -> {
                // Unread commands affect group channels only; read commands, in the else branch,
                // affect group and feed channels.
                if (command.isUnread) {
                    Logger.d("handleReceivedUnreadCommand(command: $command, channel: ${channel?.summarizedToString()}, cacheExisted: $cacheExisted)")
                    if (channel is GroupChannel) {
                        val readStatus = command.readStatus
                        if (readStatus != null) {
                            val reader = readStatus.reader
                            // Without a cached copy, only the current user's own unread marking
                            // counts as handled. With a cached copy, updateReadReceipt decides.
                            // For example, another member marking unread on an uncached channel
                            // produces no upsert and no broadcast.
                            var handled = reader.userData.userId == context.currentUser?.userData?.userId
                            if (cacheExisted) {
                                handled = channel.updateReadReceipt(readStatus.timestamp, true, reader.userData.userId)
                            }
                            if (handled) {
                                // The cache is written before listeners run, so any handler that
                                // reads the cache sees the new read state.
                                upsertChannel(channel)
                                broadcastGroup { it.onUnreadStatusUpdated() }
                                broadcastGroup { it.onReadStatusUpdated() }
                                broadcastAll(true) { it.onChannelChanged() }
                            }
                        }
                    }
                } else {
                    Logger.d("handleReceivedReadCommand(command: $command, channel: ${channel?.summarizedToString()}, cacheExisted: $cacheExisted)")
                    // Open channels carry no read receipts, so they are skipped.
                    if (channel != null && channel !is OpenChannel) {
                        val readStatus = command.readStatus
                        if (readStatus != null) {
                            val isCurrentUser = readStatus.reader.userData.userId == context.currentUser?.userData?.userId
                            var readStatusUpdated = false
                            // Two flags come out of this. readStatusUpdated drives the read-status
                            // broadcasts, and channelUpdated, which is also true only for the
                            // current user's own read, drives the upsert and onChannelChanged to
                            // all queues. A null result from ifGroupOrFeed counts as no change.
                            // For example, another member reading a group channel gives
                            // onReadStatusUpdated and onChannelChanged through broadcastGroup,
                            // with no upsert.
                            val channelUpdated = ChannelUtils.ifGroupOrFeed(channel) { target ->
                                readStatusUpdated = target.applyReadStatus(readStatus, cacheExisted)
                                readStatusUpdated && isCurrentUser
                            } ?: false
                            if (channelUpdated) {
                                upsertChannel(channel)
                            }
                            if (readStatusUpdated) {
                                if (channel is GroupChannel) {
                                    broadcastGroup { it.onReadStatusUpdated() }
                                    broadcastGroup { it.onChannelChanged() }
                                } else if (channel is FeedChannel) {
                                    // Feed channels notify only updateQueue and syncQueue, not
                                    // eventQueue or deferredQueue.
                                    val block: (ChannelHandler) -> Unit = { it.onReadStatusUpdated() }
                                    updateQueue.broadcast(block)
                                    syncQueue.broadcast(block)
                                }
                            }
                            if (channelUpdated) {
                                broadcastAll(true) { it.onChannelChanged() }
                            }
                        }
                    }
                }
            }

            is DeliveryCommand -> {
                Logger.d("handleDeliveryEventCommand(command: $command, channel: ${channel?.summarizedToString()}, cacheExisted: $cacheExisted)")
                // Receipts are applied only to a channel that was cached before this command; the
                // upsert below runs whenever the status map is non-empty, even when nothing was
                // applied.
                if (channel is GroupChannel) {
                    if (cacheExisted) {
                        for ((userId, timestamp) in command.getDeliveryStatus()) {
                            channel.updateDeliveryReceipt(timestamp, userId)
                        }
                    }
                    if (command.getDeliveryStatus().isNotEmpty()) {
                        upsertChannel(channel)
                    }
                    val currentUser = context.currentUser
                    // The broadcast is skipped only when a current user exists and the map holds
                    // that user's own entry alone. For example, {me} gives no broadcast, {me, bob}
                    // and {bob} give one, and an empty map gives one because containsKey is false.
                    if (currentUser != null && (!command.getDeliveryStatus().containsKey(currentUser.userData.userId) ||
                            command.getDeliveryStatus().size > 1)
                    ) {
                        broadcastGroup { it.onDeliveryStatusUpdated() }
                    }
                }
            }

            is ThreadInfoCommand -> {
                Logger.d("handleReceivedThreadInfoCommand(command: $command, channel: ${channel?.summarizedToString()})")
                // Handled the same way as reactions: feed channels are skipped, the cached message
                // is updated only when message caching is on, and listeners apart from syncQueue
                // are notified.
                if (channel != null && channel !is FeedChannel) {
                    if (channel.isMessageCachingEnabled()) {
                        val channelUrl = channel.url
                        val event = command.threadInfoEvent
                        val messageDataSource = localCacheManager.messageDataSource
                        Logger.d(">> MessageDataSource::updateThreadInfo()")
                        messageDataSource.execute<BaseMessage?>(null) { db -> db.updateThreadInfo(channelUrl, event) }
                    }
                    broadcastAll(false) { it.onThreadInfoUpdated() }
                }
            }

            is ChannelEventCommand -> {
                // With no resolved channel, only CHANNEL_DELETED has an effect. The url comes from
                // the event itself, so a channel whose fetch failed can still be removed from the
                // cache and from the entered-channel registry.
                if (channel == null) {
                    val event = command.event
                    Logger.d("handleChannelEventCommandIfChannelNotExist(event: $event)")
                    val channelUrl = event.channelUrl
                    if (event.category == ChannelEventCategory.CHANNEL_DELETED) {
                        if (event.isOpenChannel) {
                            EnteredChannels.remove(channelUrl)
                        }
                        localCacheManager.deleteChannel(channelUrl, false)
                        broadcastAll(true) { it.onChannelDeleted() }
                    }
                } else {
                    // A resolved channel goes through the full category dispatch, which may
                    // refetch it when cacheExisted is true.
                    handleChannelEvent(command, channel, cacheExisted)
                }
            }

            is NewMessageCommand -> {
                Logger.d("handleNewMessage(command: $command, channel: ${channel?.summarizedToString()}, cacheExisted: $cacheExisted)")
                if (channel != null) {
                    // If the message cannot be built from the command, nothing is updated or
                    // broadcast.
                    val message = MessageFactory.createFromCommand(context, this, command)
                    if (message != null) {
                        val currentUser = context.currentUser
                        // The current user's stored profile is refreshed from the sender object of
                        // the user's own messages.
                        if (MessageUtils.isSentByUser(message, currentUser)) {
                            val sender = message.sender
                            if (sender != null && currentUser != null) {
                                currentUser.updateFrom(sender)
                            }
                        }
                        // Open channels keep no last message here. onMessageReceived fires only
                        // when the channel is in OpenChannel.enteredChannels, while the mention
                        // broadcast does not depend on entry.
                        if (channel !is GroupChannel && channel !is FeedChannel) {
                            if (channel is OpenChannel) {
                                if (OpenChannel.enteredChannels.containsKey(channel.url)) {
                                    broadcastAll(true) { it.onMessageReceived() }
                                }
                                if (message.isMentioned()) {
                                    broadcastAll(true) { it.onMentionReceived() }
                                }
                            }
                        } else {
                            // For group and feed channels, the cache is written only when
                            // updateLastMessage reports a change; that same result decides whether
                            // onChannelChanged follows the unconditional onMessageReceived.
                            val lastMessageUpdated = ChannelUtils.ifGroupOrFeed(channel) { target ->
                                val updated = target.updateLastMessage(message, cacheExisted)
                                if (updated) {
                                    upsertChannel(channel)
                                }
                                updated
                            } ?: false
                            broadcastAll(true) { it.onMessageReceived() }
                            if (lastMessageUpdated) {
                                broadcastAll(true) { it.onChannelChanged() }
                            }
                            if (message.isMentioned()) {
                                broadcastAll(true) { it.onMentionReceived() }
                            }
                        }
                    }
                }
            }

            is UpdatedMessageCommand -> {
                Logger.d("handleUpdatedMessage(command: $command, channel: ${channel?.summarizedToString()}, cacheExisted: $cacheExisted)")
                if (channel != null) {
                    val message = MessageFactory.createFromCommand(context, this, command)
                    if (message != null) {
                        val currentUser = context.currentUser
                        val sentByCurrentUser = MessageUtils.isSentByUser(message, currentUser)
                        if (sentByCurrentUser) {
                            val sender = message.sender
                            if (sender != null && currentUser != null) {
                                currentUser.updateFrom(sender)
                            }
                        }
                        val isFeedChannel = channel is FeedChannel
                        var lastMessageUpdated = false
                        // Feed channels skip the last-message comparison, so lastMessageUpdated
                        // stays false for them.
                        if (!isFeedChannel) {
                            val lastMessage = channel.lastMessage
                            // The stored last message is replaced only by the same message with a
                            // strictly newer updatedAt. For example, id 10 at updatedAt 100 is
                            // kept against an incoming id 10 at 100 and replaced by one at 150.
                            if (lastMessage != null && lastMessage.messageId == message.messageId &&
                                message.updatedAt > lastMessage.updatedAt
                            ) {
                                channel.lastMessage = message
                                lastMessageUpdated = true
                            } else {
                                lastMessageUpdated = false
                            }
                        }
                        // On the open-channel path the new lastMessage is set on the object, but
                        // upsertChannel is not called; only pendingQueue hears about the
                        // last-message change.
                        if (channel !is GroupChannel && !isFeedChannel) {
                            if (channel is OpenChannel) {
                                broadcastAll(true) { it.onMessageUpdated() }
                                if (lastMessageUpdated) {
                                    pendingQueue.broadcast { it.onChannelChanged() }
                                }
                                if (lastMessageUpdated) {
                                    pendingQueue.broadcast { it.onLastMessageUpdated() }
                                }
                            }
                        } else {
                            // The first element of the pair drives the upsert and
                            // onChannelChanged, the second drives onMentionReceived; a null result
                            // counts as (false, false).
                            val (messageUpdated, mentionUpdated) = ChannelUtils.ifGroupOrFeed(channel) { target ->
                                val result = target.applyUpdatedMessage(message, command, currentUser, cacheExisted, sentByCurrentUser)
                                if (result.first) {
                                    upsertChannel(channel)
                                }
                                result
                            } ?: Pair(false, false)
                            broadcastAll(true) { it.onMessageUpdated() }
                            // onChannelChanged fires when either the message update or the
                            // last-message replacement changed the channel.
                            if (messageUpdated || lastMessageUpdated) {
                                broadcastAll(true) { it.onChannelChanged() }
                            }
                            if (mentionUpdated) {
                                broadcastAll(true) { it.onMentionReceived() }
                            }
                            if (lastMessageUpdated) {
                                broadcastGroup { it.onLastMessageUpdated() }
                            }
                        }
                    }
                }
            }

            is DeletedMessageCommand -> {
                Logger.d("handleDeletedMessage(command: $command, channel: ${channel?.summarizedToString()})")
                if (channel != null) {
                    val messageId = command.messageId
                    // A command without a message id leaves the channel, cache and listeners
                    // untouched.
                    if (messageId != null) {
                        ChannelUtils.ifGroupOrFeed(channel) { target -> target.removeDeletedMessage(command.messageId) }
                        // The message is removed from the local cache by channel url and id,
                        // whatever the channel type.
                        localCacheManager.deleteMessages(channel.url, listOf(messageId))
                        broadcastAll(true) { it.onMessageDeleted() }
                    }
                }
            }

            is MemberCountCommand -> {
                // The channel resolved at the top of onEvent is not used here; each url in the
                // command is looked up again, and lookups that yield nothing or the wrong type are
                // skipped by the safe cast.
                Logger.d("handleMemberCountUpdated(command: $command)")
                val groupChannels = ArrayList<GroupChannel>()
                for (memberCount in command.groupChannelMemberCounts) {
                    val groupChannel = T_2.e(localCacheManager, memberCount.channelUrl, 6) as? GroupChannel
                    // The count is updated on every matching group channel, but only public
                    // channels whose count actually changed are reported. For example, a private
                    // channel gets the new count but is left out of the list.
                    if (groupChannel == null || !groupChannel.updateMemberCount(memberCount.json, memberCount.ts) ||
                        !groupChannel.isPublic
                    ) {
                        continue
                    }
                    groupChannels.add(groupChannel)
                }
                val openChannels = ArrayList<OpenChannel>()
                for (participantCount in command.openChannelParticipantCounts) {
                    // Open channels have their count set and are always listed, with no check for
                    // change.
                    val openChannel = T_2.e(localCacheManager, participantCount.channelUrl, 6) as? OpenChannel ?: continue
                    openChannel.setParticipantCount(participantCount.participantCount, participantCount.ts)
                    openChannels.add(openChannel)
                }
                // Each list is broadcast only when non-empty. Group channels go to eventQueue and
                // deferredQueue, open channels only to pendingQueue.
                if (groupChannels.isNotEmpty()) {
                    broadcastGroup { it.onChannelMemberCountChanged(groupChannels) }
                }
                if (openChannels.isNotEmpty()) {
                    val block: (ChannelHandler) -> Unit = { it.onChannelParticipantCountChanged(openChannels) }
                    pendingQueue.broadcast(block)
                }
            }

            is PollUpdateCommand -> {
                Logger.d("handlePollUpdateEvent(command: $command)")
                // Feed channels, unresolved channels, a missing payload and a missing status all
                // leave this command without effect.
                if (channel != null && channel !is FeedChannel) {
                    val data = command.json
                    if (data != null) {
                        val status = data.getStringOrNull("status")
                        if (status != null) {
                            // A removal touches no cached message; it only broadcasts, and only
                            // when the payload carries an id.
                            if (status == "removed") {
                                // poll deleted
                                if (data.getLongOrNull("id") != null) {
                                    if (channel is GroupChannel) {
                                        broadcastGroup { it.onPollDeleted() }
                                    } else if (channel is OpenChannel) {
                                        pendingQueue.broadcast { it.onPollDeleted() }
                                    }
                                }
                            } else {
                                // Any other status is written into the cached message. Missing
                                // keys fall back to id -1 and message_id 0.
                                val pollUpdateEvent = PollEvent(
                                    data.getLongOrDefault("id", -1L),
                                    data.getLongOrDefault("message_id", 0L),
                                    data,
                                    0
                                )
                                val channelUrl = channel.url
                                val messageDataSource = localCacheManager.messageDataSource
                                Logger.d(">> MessageDataSource::updatePollUpdateEventToMessage(). channelUrl: $channelUrl, pollUpdateEvent: $pollUpdateEvent")
                                messageDataSource.execute<BaseMessage?>(null) { db -> db.updatePoll(channelUrl, pollUpdateEvent) }
                                // Group channels notify eventQueue and deferredQueue; open
                                // channels notify only pendingQueue.
                                if (channel is GroupChannel) {
                                    broadcastGroup { it.onPollUpdated() }
                                } else if (channel is OpenChannel) {
                                    pendingQueue.broadcast { it.onPollUpdated() }
                                }
                            }
                        }
                    }
                }
            }

            // received_poll_vote event
            is PollVoteCommand -> {
                Logger.d("handlePollVoteEvent(command: $command)")
                if (channel != null && channel !is FeedChannel) {
                    val data = command.json
                    // The vote payload names the poll by poll_id, not by id as the update payload
                    // does; missing keys fall back to -1 and 0.
                    val pollVoteEvent = PollEvent(
                        data.getLongOrDefault("poll_id", -1L),
                        data.getLongOrDefault("message_id", 0L),
                        data,
                        1
                    )
                    val channelUrl = channel.url
                    val messageDataSource = localCacheManager.messageDataSource
                    Logger.d(">> MessageDataSource::updatePollVoteEventToMessage(). channelUrl: $channelUrl, pollVoteEvent: $pollVoteEvent")
                    messageDataSource.execute<BaseMessage?>(null) { db -> db.updatePollVote(channelUrl, pollVoteEvent) }
                    // Listeners are notified as for poll updates: group channels through
                    // broadcastGroup, open channels only through pendingQueue.
                    if (channel is GroupChannel) {
                        broadcastGroup { it.onPollVoted() }
                    } else if (channel is OpenChannel) {
                        val block: (ChannelHandler) -> Unit = { it.onPollVoted() }
                        pendingQueue.broadcast(block)
                    }
                }
            }

            is UserEventCommand -> {
                Logger.d("handleUserEvent(command: $command)")
                val event = command.event
                // Only block and unblock events are handled; other categories fall through to
                // completionHandler.
                when (event.category) {
                    UserEventCategory.USER_BLOCK,
                    UserEventCategory.USER_UNBLOCK -> {
                        val blockerData = event.blocker
                        if (blockerData != null) {
                            val blocker = User(blockerData)
                            val blockeeData = event.blockee
                            if (blockeeData != null) {
                                val blockee = User(blockeeData)
                                val isBlocked = event.category == UserEventCategory.USER_BLOCK
                                // Every cached channel is a candidate, since one block changes how
                                // the other user appears in all of them.
                                val targetChannels = localCacheManager.channelDataSource.getCachedChannels()
                                val updatedChannels = LinkedHashSet<BaseChannel>()
                                // If the current user is the blocker, each channel updates its
                                // record of the blockee; if the current user is the blockee, each
                                // updates its record of the blocker. When both checks hold, both
                                // passes run, and the LinkedHashSet keeps each channel once, in
                                // first-update order.
                                if (context.currentUser?.userData?.userId == blocker.userData.userId) {
                                    context.currentUser?.updateFrom(blocker)
                                    for (target in targetChannels) {
                                        ChannelUtils.ifGroupOrFeed(target) { groupOrFeed ->
                                            if (groupOrFeed.updateBlockedUser(blockee, isBlocked)) updatedChannels.add(target)
                                        }
                                    }
                                }
                                if (context.currentUser?.userData?.userId == blockee.userData.userId) {
                                    context.currentUser?.updateFrom(blockee)
                                    for (target in targetChannels) {
                                        ChannelUtils.ifGroupOrFeed(target) { groupOrFeed ->
                                            if (groupOrFeed.updateBlockedUser(blocker, isBlocked)) updatedChannels.add(target)
                                        }
                                    }
                                }
                                // Changed channels are written in one batch to memory and the
                                // database; no listener broadcast follows.
                                if (updatedChannels.isNotEmpty()) {
                                    upsertChannels(updatedChannels.toList(), ChannelUpsertType.MEMORY_AND_DB)
                                }
                            }
                        }
                    }

                    else -> Unit
                }
            }
        }
        // Called synchronously once the branch has returned, so callers can rely on the cache
        // writes of this method having been issued.
        completionHandler()
    }

    /**
     * Notifies eventQueue, updateQueue, deferredQueue and pendingQueue in that order, then
     * syncQueue only when includeSyncQueue is true; readyQueue is never reached from here.
     */
    fun broadcastAll(includeSyncQueue: Boolean, block: (ChannelHandler) -> Unit) {
        eventQueue.broadcast(block)
        updateQueue.broadcast(block)
        deferredQueue.broadcast(block)
        pendingQueue.broadcast(block)
        if (includeSyncQueue) {
            syncQueue.broadcast(block)
        }
    }

    /**
     * Reaches only eventQueue and deferredQueue, the queues notified for group-only callbacks.
     */
    fun broadcastGroup(block: (ChannelHandler) -> Unit) {
        eventQueue.broadcast(block)
        deferredQueue.broadcast(block)
    }

    /**
     * The only helper that reaches readyQueue; it also notifies eventQueue and updateQueue but not
     * deferredQueue, pendingQueue or syncQueue.
     */
    fun broadcastReady(block: (ChannelHandler) -> Unit) {
        eventQueue.broadcast(block)
        updateQueue.broadcast(block)
        readyQueue.broadcast(block)
    }

    /**
     * Builds an uncached channel object for the given type. Only open channels get an empty
     * operator list and a second pass of applyJson with true after construction; group and feed
     * channels rely on their constructors alone.
     */
    fun createChannelInstance(type: ChannelType, obj: JsonObject): BaseChannel {
        Logger.d("createChannelInstance(type: $type, obj: $obj)")
        return when (type) {
            ChannelType.OPEN -> {
                val openChannel = OpenChannel(obj, this, context, messageManager)
                openChannel.operators = ArrayList()
                openChannel.applyJson(obj, true)
                openChannel
            }

            ChannelType.GROUP -> GroupChannel(obj, this, context, messageManager)
            ChannelType.FEED -> FeedChannel(obj, this, context, messageManager)
        }
    }

    /**
     * Blocks the calling thread on get() until the request finishes. It uses the request queue of
     * the context's ApiClient, not this handler's requestQueue. A failure response gives null with
     * only a debug log, while an exception thrown by get() itself propagates.
     */
    fun getAppSettings(tsOrToken: TimestampOrToken): AppSettings? {
        Logger.d("getAppSettings() tsOrToken = [$tsOrToken]")
        return when (val response = (context.apiClient as ApiClient).requestQueue.send(GetAppSettingsRequest(tsOrToken), null).get()) {
            is Response.Success -> AppSettings(response.value)
            is Response.Failure -> {
                Logger.d("Failed to get app settings")
                null
            }
        }
    }

    /**
     * Returns a channel, preferring a clean cached copy when allowCache is true. Otherwise it
     * fetches synchronously and stores the result in memory and the database. When the fetch
     * fails, a dirty cached copy is the fallback; if there is none, the failure's exception is
     * thrown.
     */
    fun getChannel(
        channelType: ChannelType,
        channelUrl: String,
        allowCache: Boolean,
        useWithoutCache: Boolean = false
    ): BaseChannel {
        Logger.d("getChannel url: $channelUrl internal: true, allowCache: $allowCache")
        // An empty url is rejected before any cache or network access.
        if (channelUrl.isEmpty()) {
            val e = InvalidArgumentException("channelUrl shouldn't be empty.", 5)
            Logger.w(e.message)
            throw e
        }
        if (allowCache) {
            val cached = T_2.e(localCacheManager, channelUrl, 6)
            // A dirty cached channel is passed over here so that a fresh copy can be fetched, but
            // it is still accepted as the fallback after a failed fetch.
            if (cached != null && !cached.isDirty) {
                Logger.d("fetching channel from cache: ${cached.url}")
                return cached
            }
        }
        // useWithoutCache is passed to whichever type-specific request is built;
        // handleChannelEvent sets it from the event category.
        val request: ApiRequest = when (channelType) {
            ChannelType.OPEN -> GetOpenChannelRequest(channelUrl, useWithoutCache)
            ChannelType.GROUP -> GetGroupChannelRequest(channelUrl, useWithoutCache)
            ChannelType.FEED -> GetFeedChannelRequest(channelUrl, useWithoutCache)
        }
        Logger.d("fetching channel from api: $channelUrl")
        when (val response = requestQueue.send(request, null).get()) {
            is Response.Success -> {
                Logger.d("return from remote")
                // The returned instance is the one from upsertChannel, which may be the existing
                // in-memory object rather than the freshly created one.
                return upsertChannel(
                    localCacheManager.createChannel(channelType, response.value, false),
                    ChannelUpsertType.MEMORY_AND_DB
                )
            }

            is Response.Failure -> {
                // The fallback applies only when the caller allowed the cache. For example,
                // allowCache false with a failing request always throws, even when a copy is
                // cached.
                if (allowCache) {
                    val cached = T_2.e(localCacheManager, channelUrl, 6)
                    if (cached != null) {
                        Logger.d("remote failed. return dirty cache ${cached.url}")
                        return cached
                    }
                }
                throw response.exception
            }
        }
    }

    /**
     * Applies one channel event to the channel and the cache, then broadcasts per category.
     * Categories without a branch are ignored.
     */
    fun handleChannelEvent(command: ChannelEventCommand, channel: BaseChannel, cacheExisted: Boolean) {
        val event = command.event
        Logger.d("handleChannelEvent(command: $command, category: ${event.category}, channel: ${channel.summarizedToString()})")
        // A channel that was already cached is refetched from the API, bypassing the cache, when
        // the category asks for it. A fetch that throws SdkException drops the event with no cache
        // update and no broadcast.
        val target = if (cacheExisted && event.category.useWithoutCache()) {
            try {
                getChannel(channel.channelType, channel.url, false, event.category.useWithoutCache())
            } catch (e: SdkException) {
                return
            }
        } else {
            channel
        }

        when (event.category) {
            ChannelEventCategory.CHANNEL_INVITE -> {
                Logger.d("handleInviteEvent(event: $event, channel: ${target.summarizedToString()})")
                // Open channels have no invitations. Group and feed channels record each invitee,
                // but flags and the broadcast are limited to group channels.
                if (target !is OpenChannel) {
                    val isGroupChannel = target is GroupChannel
                    if (isGroupChannel) {
                        val groupChannel = target as GroupChannel
                        // A super group channel takes its member count from the event payload
                        // rather than from the invitee list.
                        if (groupChannel.isSuper) {
                            val data = event.data
                            if (data != null) {
                                groupChannel.updateMemberCount(data, event.ts)
                            }
                        }
                    }
                    val inviter = event.inviter
                    val invitees = ArrayList<Member>()
                    for (invitee in event.invitees) {
                        val member = ChannelUtils.ifGroupOrFeed(target) { groupOrFeed ->
                            groupOrFeed.addInvitee(invitee, event.ts)
                        }
                        if (member != null) {
                            invitees.add(member)
                        }
                    }
                    // Invitees, plus the inviter when present, are refreshed in the user cache
                    // with the event timestamp.
                    updateUsers(target, invitees + listOfNotNull(inviter), event.ts)
                    if (isGroupChannel) {
                        event.memberFlag?.let { (target as GroupChannel).memberFlag = it }
                        event.secondaryMemberFlag?.let { (target as GroupChannel).secondaryMemberFlag = it }
                    }
                    upsertChannel(target)
                    if (isGroupChannel) {
                        broadcastGroup { it.onUserReceivedInvitation(target, inviter, invitees) }
                    }
                }
            }

            ChannelEventCategory.CHANNEL_DECLINE_INVITE -> {
                Logger.d("handleDeclineInviteEvent(event: $event, channel: ${target.summarizedToString()})")
                if (target !is OpenChannel) {
                    val inviter = event.inviter
                    val invitee = event.declinedInvitee
                    // Without a declined invitee the event has no effect. The upsert runs inside
                    // the ifGroupOrFeed block, right after the invitee is removed.
                    if (invitee != null) {
                        updateUsers(target, listOfNotNull(invitee, inviter), event.ts)
                        ChannelUtils.ifGroupOrFeed(target) { groupOrFeed ->
                            groupOrFeed.removeInvitee(invitee, event.ts)
                            upsertChannel(target)
                        }
                        if (target is GroupChannel) {
                            broadcastGroup { it.onUserDeclinedInvitation() }
                        }
                    }
                }
            }

            ChannelEventCategory.CHANNEL_JOIN -> {
                Logger.d("handleJoinEvent(event: $event, channel: ${target.summarizedToString()})")
                // Only group channels with at least one joined member are handled.
                if (target is GroupChannel) {
                    val ts = event.ts
                    val joinedMembers = event.joinedMembers
                    if (joinedMembers.isNotEmpty()) {
                        // A super group channel takes its count from the event payload once; a
                        // regular channel adds each member and recomputes counts per member in the
                        // loop below.
                        if (target.isSuper) {
                            val data = event.data
                            if (data != null) {
                                target.updateMemberCount(data, ts)
                            }
                        }
                        event.memberFlag?.let { target.memberFlag = it }
                        event.secondaryMemberFlag?.let { target.secondaryMemberFlag = it }
                        for (member in joinedMembers) {
                            if (!target.isSuper) {
                                target.addMember(member, ts)
                                target.refreshMemberCounts()
                            }
                            // The current user's own join switches the channel's member state to
                            // JOINED.
                            if (context.currentUser?.userData?.userId == member.userData.userId) {
                                target.setMyMemberState(MemberState.JOINED)
                            }
                        }
                        updateUsers(target, joinedMembers, ts)
                        upsertChannel(target)
                        broadcastGroup { it.onUserJoined(target, joinedMembers) }
                        // The member-count broadcast goes out only for public channels, matching
                        // the member count command above.
                        if (target.isPublic) {
                            broadcastGroup { it.onChannelMemberCountChanged() }
                        }
                    }
                }
            }

            ChannelEventCategory.CHANNEL_LEAVE -> {
                Logger.d("handleLeaveEvent(event: $event, channel: ${target.summarizedToString()})")
                if (target is GroupChannel) {
                    val data = event.data
                    val ts = event.ts
                    // Without a payload the leave event has no effect at all.
                    if (data != null) {
                        val leftMember: User = Member(context, data)
                        updateUsers(target, listOf(leftMember), ts)
                        val channelJson = event.channelJson
                        // The member count is resolved in priority order: a full channel payload
                        // wins, then a super channel's count from the event, and otherwise the
                        // member is removed locally and the counts recomputed.
                        if (channelJson != null) {
                            target.applyChannelJson(channelJson)
                        } else if (target.isSuper) {
                            target.updateMemberCount(data, ts)
                        } else {
                            target.removeMember(leftMember)
                            target.refreshMemberCounts()
                        }
                        event.memberFlag?.let { target.memberFlag = it }
                        event.secondaryMemberFlag?.let { target.secondaryMemberFlag = it }
                        // When the current user left, unread counts and the read and join
                        // timestamps are zeroed first. The channel is then kept as LEFT and
                        // upserted, or marked LEFT or NONE and removed from the cache. For
                        // example, useLocalCaching false, markLeftMemberState true and
                        // retainLeftChannel false give LEFT and then deleteChannel.
                        if (context.currentUser?.userData?.userId == leftMember.userData.userId) {
                            target.setUnreadMessageCount(0)
                            target.setUnreadMentionCount(0)
                            target.myLastReadAt = 0L
                            target.joinedAt = 0L
                            val config = context.localCacheConfig as LocalCacheConfig?
                            if (!(context.useLocalCaching as AtomicBoolean).get() && config != null && config.markLeftMemberState) {
                                target.setMyMemberState(MemberState.LEFT)
                                val retainConfig = context.localCacheConfig as LocalCacheConfig?
                                if (!(context.useLocalCaching as AtomicBoolean).get() && retainConfig != null &&
                                    retainConfig.retainLeftChannel
                                ) {
                                    upsertChannel(target)
                                } else {
                                    localCacheManager.deleteChannel(target.url, target.keepCachedMessages)
                                }
                            } else {
                                target.setMyMemberState(MemberState.NONE)
                                localCacheManager.deleteChannel(target.url, target.keepCachedMessages)
                            }
                        } else {
                            // Another member leaving only persists the changed membership.
                            upsertChannel(target)
                        }
                        // The leaver's typing state is cleared, and onTypingStatusUpdated is sent
                        // only if that actually changed something.
                        val typingStatusUpdated = target.updateTypingStatus(leftMember, false)
                        broadcastGroup { it.onUserLeft() }
                        if (target.isPublic) {
                            broadcastGroup { it.onChannelMemberCountChanged() }
                        }
                        if (typingStatusUpdated) {
                            broadcastGroup { it.onTypingStatusUpdated() }
                        }
                    }
                }
            }

            ChannelEventCategory.TYPING_START,
            ChannelEventCategory.TYPING_END -> {
                Logger.d("handleTypingEvent(event: $event, channel: ${target.summarizedToString()})")
                // Group channels only. The typing flag is true for TYPING_START and false for
                // TYPING_END, and the broadcast is sent whether or not the state changed.
                if (target is GroupChannel) {
                    val data = event.data
                    if (data != null) {
                        val user = User(context, data)
                        updateUsers(target, listOf(user), event.ts)
                        target.updateTypingStatus(user, event.category == ChannelEventCategory.TYPING_START)
                        broadcastGroup { it.onTypingStatusUpdated() }
                    }
                }
            }

            ChannelEventCategory.CHANNEL_ENTER,
            ChannelEventCategory.CHANNEL_EXIT -> {
                val participantCount = event.participantCount
                val ts = event.ts
                Logger.d("handleEnterExitEvent(event: $event, channel: ${target.summarizedToString()}) participantCount: $participantCount")
                // Open channels only, and only with a payload. The count is applied only when the
                // event carries one, but onChannelParticipantCountChanged is sent either way, to
                // pendingQueue alone.
                if (target is OpenChannel) {
                    val data = event.data
                    if (data != null) {
                        updateUsers(target, listOf(User(context, data)), ts)
                        val count = event.participantCount
                        if (count != null) {
                            target.setParticipantCount(count, ts)
                        }
                        if (event.category == ChannelEventCategory.CHANNEL_ENTER) {
                            pendingQueue.broadcast { it.onUserEntered() }
                        } else {
                            pendingQueue.broadcast { it.onUserExited() }
                        }
                        pendingQueue.broadcast { it.onChannelParticipantCountChanged() }
                    }
                }
            }

            ChannelEventCategory.USER_CHANNEL_MUTE,
            ChannelEventCategory.USER_CHANNEL_UNMUTE -> handleMuteEvent(event, target)

            ChannelEventCategory.USER_CHANNEL_BAN,
            ChannelEventCategory.USER_CHANNEL_UNBAN -> {
                Logger.d("handleBanEvent(event: $event, channel: ${target.summarizedToString()})")
                // Feed channels are skipped. A banned user is stored as a restricted user of type
                // BANNED, an unbanned one as a plain user.
                if (target !is FeedChannel) {
                    val ts = event.ts
                    val isBanned = event.category == ChannelEventCategory.USER_CHANNEL_BAN
                    val data = event.data
                    if (data != null) {
                        val user: User = if (isBanned) {
                            RestrictedUser(context, data, RestrictionType.BANNED)
                        } else {
                            User(context, data)
                        }
                        updateUsers(target, listOf(user), ts)
                        if (isBanned) {
                            // A ban on a group channel follows the leave path: the count or
                            // membership changes, and for the current user the channel is retained
                            // or removed under the same config checks.
                            if (target is GroupChannel) {
                                if (target.isSuper) {
                                    target.updateMemberCount(data, ts)
                                } else {
                                    target.removeMember(user)
                                    target.refreshMemberCounts()
                                }
                                event.memberFlag?.let { target.memberFlag = it }
                                event.secondaryMemberFlag?.let { target.secondaryMemberFlag = it }
                                if (context.currentUser?.userData?.userId == user.userData.userId) {
                                    target.setUnreadMessageCount(0)
                                    target.setUnreadMentionCount(0)
                                    target.myLastReadAt = 0L
                                    target.joinedAt = 0L
                                    val config = context.localCacheConfig as LocalCacheConfig?
                                    if (!(context.useLocalCaching as AtomicBoolean).get() && config != null && config.markLeftMemberState) {
                                        target.setMyMemberState(MemberState.LEFT)
                                        val retainConfig = context.localCacheConfig as LocalCacheConfig?
                                        if (!(context.useLocalCaching as AtomicBoolean).get() && retainConfig != null &&
                                            retainConfig.retainLeftChannel
                                        ) {
                                            upsertChannel(target)
                                        } else {
                                            localCacheManager.deleteChannel(target.url, target.keepCachedMessages)
                                        }
                                    } else {
                                        target.setMyMemberState(MemberState.NONE)
                                        localCacheManager.deleteChannel(target.url, target.keepCachedMessages)
                                    }
                                } else {
                                    upsertChannel(target)
                                }
                            } else {
                                // On an open channel, only a ban of the current user has a local
                                // effect, removing the channel from the entered-channel registry;
                                // there is no upsert.
                                if (context.currentUser?.userData?.userId == user.userData.userId) {
                                    EnteredChannels.remove(target.url)
                                }
                            }
                        }
                        // An unban changes nothing beyond the user cache, and the banned user is
                        // not added back as a member; both outcomes notify every queue except
                        // syncQueue.
                        if (isBanned) {
                            broadcastAll(false) { it.onUserBanned() }
                        } else {
                            broadcastAll(false) { it.onUserUnbanned() }
                        }
                    }
                }
            }

            ChannelEventCategory.CHANNEL_FREEZE,
            ChannelEventCategory.CHANNEL_UNFREEZE -> {
                Logger.d("handleFreezeEvent(event: $event, channel: ${target.summarizedToString()})")
                if (target !is FeedChannel) {
                    // The frozen flag changes only when the event carries it, but the broadcast
                    // follows the category. For example, a FREEZE event with no flag still sends
                    // onChannelFrozen.
                    val isFrozen = event.isFrozen
                    if (isFrozen != null) {
                        target.isFrozen = isFrozen
                        upsertChannel(target)
                    }
                    if (event.category == ChannelEventCategory.CHANNEL_FREEZE) {
                        broadcastAll(false) { it.onChannelFrozen() }
                    } else {
                        broadcastAll(false) { it.onChannelUnfrozen() }
                    }
                }
            }

            ChannelEventCategory.CHANNEL_PROP_CHANGED -> {
                Logger.d("handleChannelPropChanged(event: $event, channel: ${target.summarizedToString()})")
                // The upsert runs only inside the ifGroupOrFeed block; onChannelChanged goes to
                // every queue, including syncQueue, in all cases.
                ChannelUtils.ifGroupOrFeed(target) { upsertChannel(target) }
                broadcastAll(true) { it.onChannelChanged() }
            }

            ChannelEventCategory.CHANNEL_META_DATA_CHANGED -> {
                Logger.d("handleMetaDataEvent(event: $event, channel: ${target.summarizedToString()})")
                if (target !is FeedChannel) {
                    val createdMetaData = event.createdMetaData
                    val updatedMetaData = event.updatedMetaData
                    val deletedMetaDataKeys = event.deletedMetaDataKeys
                    // Created and updated entries are merged with the event timestamp before
                    // deletions are applied.
                    target.upsertMetaData(createdMetaData, event.ts)
                    target.upsertMetaData(updatedMetaData, event.ts)
                    val ts = event.ts
                    if (deletedMetaDataKeys.isNotEmpty()) {
                        val metaDataHolder = target.metaDataHolder
                        val keys = deletedMetaDataKeys.toList()
                        val removed = LinkedHashMap<String, Any>()
                        // Deletions are applied under the holder's lock, so the whole batch of
                        // keys is removed as one step against other users of that lock.
                        synchronized(metaDataHolder.lock) {
                            for (key in keys) {
                                val value = metaDataHolder.removeIfOlder(ts, key)
                                if (value != null) {
                                    removed[key] = value
                                }
                            }
                        }
                    }
                    // The channel is upserted when any of the three sets is non-empty, whether or
                    // not a deletion removed a value.
                    if (createdMetaData.isNotEmpty() || updatedMetaData.isNotEmpty() || deletedMetaDataKeys.isNotEmpty()) {
                        upsertChannel(target)
                    }
                    // Each non-empty set gets its own callback, and syncQueue is excluded.
                    if (createdMetaData.isNotEmpty()) {
                        broadcastAll(false) { it.onMetaDataCreated(target, createdMetaData) }
                    }
                    if (updatedMetaData.isNotEmpty()) {
                        broadcastAll(false) { it.onMetaDataUpdated(target, updatedMetaData) }
                    }
                    if (deletedMetaDataKeys.isNotEmpty()) {
                        broadcastAll(false) { it.onMetaDataDeleted(target, deletedMetaDataKeys) }
                    }
                }
            }

            ChannelEventCategory.CHANNEL_META_COUNTERS_CHANGED -> {
                Logger.d("handleMetaCountersEvent(event: $event, channel: ${target.summarizedToString()})")
                // Meta counters change nothing locally: there is no channel update or upsert, only
                // a broadcast per non-empty set.
                if (target !is FeedChannel) {
                    val createdMetaCounters = event.createdMetaCounters
                    val updatedMetaCounters = event.updatedMetaCounters
                    val deletedMetaCounterKeys = event.deletedMetaCounterKeys
                    if (createdMetaCounters.isNotEmpty()) {
                        broadcastAll(false) { it.onMetaCountersCreated(target, createdMetaCounters) }
                    }
                    if (updatedMetaCounters.isNotEmpty()) {
                        broadcastAll(false) { it.onMetaCountersUpdated(target, updatedMetaCounters) }
                    }
                    if (deletedMetaCounterKeys.isNotEmpty()) {
                        broadcastAll(false) { it.onMetaCountersDeleted(target, deletedMetaCounterKeys) }
                    }
                }
            }

            ChannelEventCategory.CHANNEL_PINNED_MESSAGE_UPDATED -> {
                Logger.d("handlePinMessageUpdatedEvent(event: $event, channel: ${target.summarizedToString()})")
                if (target !is FeedChannel) {
                    val data = event.data
                    // The upsert and both broadcasts happen only when updatePinnedMessage reports
                    // a change; group channels use broadcastGroup, open channels only
                    // pendingQueue.
                    if (data != null && target.updatePinnedMessage(data, event.ts)) {
                        upsertChannel(target)
                        if (target is GroupChannel) {
                            broadcastGroup { it.onPinnedMessageUpdated() }
                            broadcastGroup { it.onChannelChanged() }
                        } else if (target is OpenChannel) {
                            pendingQueue.broadcast { it.onPinnedMessageUpdated() }
                            pendingQueue.broadcast { it.onChannelChanged() }
                        }
                    }
                }
            }

            ChannelEventCategory.CHANNEL_HIDDEN -> {
                Logger.d("handleHiddenEvent(event: $event, channel: ${target.summarizedToString()})")
                if (target is GroupChannel) {
                    // Hiding previous messages zeroes the unread counts and resets the stored
                    // messages to the offsets in the event's data object; keys missing from it
                    // become -1, and a missing object gives default offsets.
                    if (event.hidePreviousMessages) {
                        target.setUnreadMessageCount(0)
                        target.setUnreadMentionCount(0)
                        try {
                            val offsets = JsonHelper.dataObject(event.json)
                            target.resetMessages(
                                if (offsets == null) {
                                    MessageOffsets()
                                } else {
                                    MessageOffsets(
                                        offsets.getLongOrDefault("ts_message_offset", -1L),
                                        offsets.getLongOrDefault("message_purge_offset", -1L)
                                    )
                                },
                                false
                            ).get()
                        } catch (e: Exception) {
                            // ignored
                        }
                    }
                    // A missing allowAutoUnhide is treated the same as true.
                    val hiddenState = when (event.allowAutoUnhide) {
                        true -> HiddenState.HIDDEN_ALLOW_AUTO_UNHIDE
                        false -> HiddenState.HIDDEN_PREVENT_AUTO_UNHIDE
                        null -> HiddenState.HIDDEN_ALLOW_AUTO_UNHIDE
                    }
                    target.setHiddenState(hiddenState)
                    upsertChannel(target)
                    broadcastGroup { it.onChannelHidden() }
                }
            }

            ChannelEventCategory.CHANNEL_UNHIDDEN -> {
                Logger.d("handleUnhiddenEvent(event: $event, channel: ${target.summarizedToString()})")
                // Group channels only; unhiding notifies every queue, including syncQueue.
                if (target is GroupChannel) {
                    target.setHiddenState(HiddenState.UNHIDDEN)
                    upsertChannel(target)
                    broadcastAll(true) { it.onChannelChanged() }
                }
            }

            ChannelEventCategory.CHANNEL_OPERATOR_CHANGED -> {
                Logger.d("handleOperatorChanged(event: $event, channel: ${target.summarizedToString()})")
                if (target !is FeedChannel) {
                    val ts = event.ts
                    val operators = event.operators
                    if (target is GroupChannel) {
                        val currentUser = context.currentUser
                        if (currentUser != null) {
                            // The current user's role follows membership in the new operator list.
                            // For example, a list without the current user sets Role.NONE, even if
                            // that user was an operator before. Without a current user the role is
                            // left unchanged.
                            target.myRole = if (operators.any { it.userData.userId == currentUser.userData.userId }) {
                                Role.OPERATOR
                            } else {
                                Role.NONE
                            }
                        }
                        target.setOperators(operators, ts)
                    } else if (target is OpenChannel) {
                        target.setOperators(operators, ts)
                    }
                    // The channel is upserted after the operator list is set for both group and
                    // open channels.
                    upsertChannel(target)
                    broadcastAll(false) { it.onOperatorUpdated() }
                }
            }

            else -> Unit
        }
    }

    /**
     * Applies a mute or unmute. Group channels update their member records under the channel's
     * monitor and are persisted. Open channels only refresh the user cache and broadcast, and feed
     * channels are ignored.
     */
    fun handleMuteEvent(event: ChannelEvent, channel: BaseChannel) {
        Logger.d("handleMuteEvent(event: $event, channel: ${channel.summarizedToString()})")
        if (channel is FeedChannel) {
            return
        }
        val isMuted = event.category == ChannelEventCategory.USER_CHANNEL_MUTE
        val data = event.data
        // A missing payload means no change and no broadcast.
        if (data != null) {
            val user: User = if (isMuted) {
                RestrictedUser(context, data, RestrictionType.MUTED)
            } else {
                User(context, data)
            }
            updateUsers(channel, listOf(user), event.ts)
            if (channel is GroupChannel) {
                // Member state is changed while holding the channel's monitor, so other code that
                // synchronizes on the same channel sees a consistent muted state for the member.
                synchronized(channel) {
                    val currentUser = channel.context.currentUser
                    if (currentUser != null && currentUser.userData.userId == user.userData.userId) {
                        channel.myMutedState = if (isMuted) MutedState.MUTED else MutedState.UNMUTED
                    }
                    val member = channel.members.firstOrNull { it.userData.userId == user.userData.userId }
                    if (member != null) {
                        // Only a muted restricted user keeps restriction info; on unmute the user
                        // is a plain User and the info is cleared.
                        if (user is RestrictedUser) {
                            val restrictionInfo = user.restrictionInfo
                            member.isMuted = isMuted
                            member.restrictionInfo = if (isMuted) restrictionInfo else null
                        } else {
                            member.isMuted = isMuted
                            member.restrictionInfo = null
                        }
                    }
                }
                upsertChannel(channel)
            }
            if (isMuted) {
                broadcastAll(false) { it.onUserMuted() }
                // Returns early so that a mute does not also send onUserUnmuted.
                return
            }
            broadcastAll(false) { it.onUserUnmuted() }
        }
    }

    /**
     * Upserts channel to cache.
     *
     * @param channel The remote channel to be updated.
     * @param channelUpsertType The cache upsert mode.
     * @return The upserted channel.
     */
    fun upsertChannel(
        channel: BaseChannel,
        channelUpsertType: ChannelUpsertType = ChannelUpsertType.MEMORY_AND_DB
    ): BaseChannel {
        // The whole operation runs under the channel data source lock, released in finally even
        // when a write throws.
        Logger.d("upsertChannel: ${channel.url}, ${channel.name}, mode: $channelUpsertType")
        val channelDataSource = localCacheManager.channelDataSource
        val sdkContext = channelDataSource.context
        val lock = channelDataSource.lock
        var resultChannel = channel
        lock.lock()
        try {
            Logger.d(">> ChannelDataSource::upsertChannel(), channel url: ${resultChannel.url}, type: ${resultChannel.channelType}, upsertType: $channelUpsertType")
            when (channelUpsertType) {
                ChannelUpsertType.MEMORY -> {
                    // MEMORY mode updates only the in-memory copy.
                    resultChannel = channelDataSource.upsertToMemory(resultChannel)
                }

                ChannelUpsertType.DB -> {
                    // DB mode refreshes the in-memory copy only when one already exists, so it
                    // never adds a channel to memory; the database write needs both channel
                    // caching and the context's local-caching flag.
                    if (channelDataSource.channels[resultChannel.url] != null) {
                        resultChannel = channelDataSource.upsertToMemory(resultChannel)
                    }
                    if (resultChannel.isCachingEnabled() && (sdkContext.useLocalCaching as AtomicBoolean).get()) {
                        val toSave = resultChannel
                        channelDataSource.execute(true) { db -> db.upsertChannel(toSave) }
                    }
                }

                ChannelUpsertType.MEMORY_AND_DB -> {
                    // MEMORY_AND_DB always merges into memory, then writes to the database under
                    // the same two conditions as DB mode.
                    resultChannel = channelDataSource.upsertToMemory(resultChannel)
                    if (resultChannel.isCachingEnabled() && (sdkContext.useLocalCaching as AtomicBoolean).get()) {
                        val toSave = resultChannel
                        channelDataSource.execute(true) { db -> db.upsertChannel(toSave) }
                    }
                }
            }
        } finally {
            lock.unlock()
        }
        // For example, DB mode with no in-memory entry returns the argument itself; the other
        // modes return what upsertToMemory gave back.
        return resultChannel
    }

    /**
     * Upserts channels to the cache.
     *
     * @param channels List of remote channels to be upserted in cache.
     * @param channelUpsertType The cache upsert mode.
     * @return List of local channels.
     */
    fun upsertChannels(
        channels: List<BaseChannel>,
        channelUpsertType: ChannelUpsertType
    ): List<BaseChannel> {
        // Delegates everything, locking included, to the channel data source.
        Logger.d("upsertChannels: ${channels.size}, mode: $channelUpsertType")
        return localCacheManager.channelDataSource.upsertChannels(channels, channelUpsertType)
    }

    /**
     * Creates group channels from the raw channel data and upserts them to the cache.
     *
     * @param queries The list of raw channels data to be created.
     * @param channelUpsertType The cache upsert mode.
     * @return The urls of the upserted channels.
     */
    fun upsertGroupChannels(
        queries: List<JsonObject>,
        channelUpsertType: ChannelUpsertType
    ): ArrayList<String> {
        // DB mode builds standalone instances without the data source. The memory modes create
        // channels through the data source under its lock; a channel that throws SdkException is
        // logged and left out. For example, three objects with one failure yield two urls.
        val channels: List<BaseChannel> = when (channelUpsertType) {
            ChannelUpsertType.DB -> {
                queries.map {
                    createChannelInstance(ChannelType.GROUP, it)
                }
            }

            ChannelUpsertType.MEMORY,
            ChannelUpsertType.MEMORY_AND_DB -> {
                val channelDataSource = localCacheManager.channelDataSource
                val lock = channelDataSource.lock
                lock.lock()
                try {
                    val created = ArrayList<BaseChannel>()
                    for (obj in queries) {
                        val created0 = try {
                            channelDataSource.createChannel(ChannelType.GROUP, obj, false)
                        } catch (e: SdkException) {
                            Logger.e(">> LocalCacheManager::createChannels() failed to create channel")
                            null
                        }
                        if (created0 != null) {
                            created.add(created0)
                        }
                    }
                    created
                } finally {
                    lock.unlock()
                }
            }
        }

        // The urls are taken from the channels the data source returns, not from the ones built
        // above.
        val updated = upsertChannels(channels, channelUpsertType)
        return updated.mapTo(ArrayList()) {
            it.url
        }
    }

    /**
     * Refreshes the in-memory user cache from a channel event, then hands a database upsert of
     * every user to the single-thread executor.
     */
    fun updateUsers(channel: BaseChannel, users: List<User>, ts: Long) {
        val userUpdates = users.map { UserUpdate(channel, it, ts) }
        val userDataSource = localCacheManager.userDataSource
        val userCache = userDataSource.userCache
        Logger.d(">> UserDataSource::updateUsersToMemCache()")
        // The updates are first reduced with distinctByUser before touching the in-memory cache.
        val latestUpdates = UserDataSource.distinctByUser(userUpdates)
        if (latestUpdates.isNotEmpty()) {
            val lock = userDataSource.lock
            lock.lock()
            try {
                val updatedUsers = ArrayList<User>()
                for (update in latestUpdates) {
                    val user = update.user
                    // An entry is replaced only if it already exists, is older than the update and
                    // holds a different userData object. For example, cached ts 100 against update
                    // ts 120 is replaced, while equal timestamps keep the cached entry. Users not
                    // yet cached are not added here.
                    val cached = userCache[user.userData.userId]
                    if (cached != null && cached.ts < update.ts && cached.user.userData !== user.userData) {
                        val userData = user.userData
                        userCache[userData.userId] = UserUpdate.withUser(update, User(userData))
                        updatedUsers.add(user)
                    }
                }
            } finally {
                lock.unlock()
            }
        }
        // The database upsert receives the full userUpdates list, not the reduced one, together
        // with singleExecutor, and is issued even when the list is empty.
        I_2.H(singleExecutor) { localCacheManager.upsertUsers(userUpdates, ChannelUpsertType.DB) }
    }

    companion object {
        /**
         * Stores the sender of the replaced message and fetches the messages between it and [newMessage].
         */
        @JvmStatic
        fun fillMessageGap(
            handler: ChannelEventHandler,
            previousMessageId: Long,
            channel: BaseChannel,
            newMessage: BaseMessage
        ) {
            Logger.d("previousMessageId: $previousMessageId, channel: ${channel.url}, newMessage: ${newMessage.messageId}/${newMessage.createdAt}")
            // Nothing happens unless the context's local-caching flag is set.
            if ((handler.context.useLocalCaching as AtomicBoolean).get()) {
                val cacheManager = handler.localCacheManager
                val channelUrl = channel.url
                val messageDataSource = cacheManager.messageDataSource
                Logger.d(">> MessageDataSource::BaseMessage(), channelUrl: $channelUrl, messageId = $previousMessageId, shouldJoinUserTable = false")
                // The result is cast to BaseMessage?, so null means no earlier message came back
                // for this id and channel.
                val previousMessage = messageDataSource.execute(null, c_2(previousMessageId, channelUrl)) as BaseMessage?
                val cachedChannel = cacheManager.getChannel(channelUrl, true)
                if (cachedChannel != null) {
                    val senders = ArrayList<UserUpdate>()
                    // The earlier message's sender is stored with the later of its created and
                    // updated times. For example, createdAt 1000 and updatedAt 1500 store it at
                    // 1500.
                    for (message in if (previousMessage != null) listOf(previousMessage) else emptyList()) {
                        val sender = message.sender
                        val update = if (sender != null) {
                            UserUpdate(cachedChannel, sender, maxOf(message.createdAt, message.updatedAt))
                        } else {
                            null
                        }
                        if (update != null) {
                            senders.add(update)
                        }
                    }
                    // Called even when no sender was found, with an empty list.
                    cacheManager.upsertUsers(senders, ChannelUpsertType.MEMORY_AND_DB)
                }
                if (previousMessage != null) {
                    // The chunk spans the two creation times in either order. For example, earlier
                    // message 2000 and new message 1500 give a chunk from 1500 to 2000. The fetch
                    // uses the passed channel, not the cached one.
                    val min = Math.min(previousMessage.createdAt, newMessage.createdAt)
                    val max = Math.max(previousMessage.createdAt, newMessage.createdAt)
                    handler.localCacheManager.messageSyncManager.run(
                        MessageSyncParams(channel, MessageSyncType.FETCH, listOf(MessageChunk(min, max, false))),
                        null
                    )
                    return
                }
            }
        }
    }
}
