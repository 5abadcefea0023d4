package app.cache2

import androidx.room.I_2
import app.callbacks.DispatchCallback
import app.callbacks.RuleLoader
import app.log.Logger2
import app.message.BaseMessage2
import app.message.SendStatus
import app.stats.StatManager
import app.tasks.CallbackLambda
import app.tasks.SwitchCallable
import app.ui2.dispatchByType
import channel.BaseChannel
import channel.ChannelManager
import channel.ChannelType
import channel.handler.ChannelFactory
import channel.handler.ChannelSyncHandler
import channel.handler.ChannelSyncManager
import channel.handler.EventDispatcher
import collection.SizedCache
import com.google.crypto.tink.shaded.protobuf.T_2
import com.google.gson.JsonObject
import config.InitParams
import context.ConnectionContext
import app.session2.ChannelBroadcastAction
import request.PendingRequestMap
import sync.SyncJobQueue
import util.ByteUnit
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * 채널 로컬 데이터를 관리하는 코디네이터 클래스입니다.
 *
 * - [MessageDataSource], [ChannelCacheManager2], [UserDataSource] 를 하나의 진입점으로 조율합니다.
 * - DB 파일 크기가 최대치를 넘으면 크기 축소 작업을 시작합니다.
 * - 채널 삭제, 메시지 삭제, 동기화 등 로컬 데이터 라이프사이클의 전체 흐름을 담당합니다.
 */
internal class ChannelCacheManager(
    internal val appContext: ConnectionContext,
    eventHandler: ChannelFactory,
    internal val db: DbManager,
    statsCollectorManager: StatManager,
    eventDispatcher: EventDispatcher
) : ChannelFinder, ChannelSyncHandler {

    /** 메시지 DB CRUD 담당 데이터 소스 */
    private val messageSource = MessageDataSource(appContext, db)

    /** 채널 메모리 캐시 관리 담당 */
    private val channelSource = ChannelCacheManager2(appContext, db, eventHandler::createChannelInstance)

    /** 유저 DB+메모리 캐시 담당 데이터 소스 */
    private val userSource = UserDataSource(appContext, db)

    internal val sendingQueue = ChannelSyncManager(appContext, eventHandler, channelSource, statsCollectorManager)

    internal val dbHelper = SyncJobQueue(appContext, eventHandler, PendingRequestMap(1))

    /** 용량 초과 방지용 DB 비우기 진행 중 플래그 */
    private val emptying = AtomicBoolean()

    /** 용량 초과 방지용 DB 최대 크기 (바이트 단위) */
    private val maxDbSizeBytes =
        ByteUnit.MEGABYTE.toByte((appContext.config as InitParams).localCacheConfig.localDatabaseSizeLimit)

    /** 변경된 메시지 이벤트 전달 대상 */
    private val messageCache = eventDispatcher

    private val lruCache = SizedCache(20)

    init {
        // 메시지 청크 리셋 직전 알림을 받도록 리스너 등록
        channelSource.sequence.subscribe(ChannelResetListener(this))
    }

    override fun flush() = sendingQueue.flush()

    override fun findChannel(channelUrl: String, isPrivateChannel: Boolean): BaseChannel? =
        channelSource.findChannel(channelUrl, isPrivateChannel)

    fun createChannelFromJson(type: ChannelType, obj: JsonObject, isRelated: Boolean) =
        channelSource.createOrUpdateChannel2(type, obj, isRelated)

    /**
     * This is the single-channel form of deleteChannels2 and returns its DB delete count.
     */
    fun deleteChannel(channelUrl: String, keepMemCache: Boolean) = deleteChannels2(listOf(channelUrl), keepMemCache)

    /** 메시지 복사본을 실패 상태로 바꿔 DB 와 메모리 캐시에 반영 */
    fun markMessagesFailed(messages: List<BaseMessage2>): List<MessageUpsertResult> {
        Logger2.debugFormat(">> messages size: ${messages.size}")
        // Originals are left untouched. Messages for which clone returns null are dropped, so the
        // result can be shorter than the input.
        val failedMessages = messages.mapNotNull { message ->
            BaseMessage2.clone(message)?.apply {
                sendingStatus = SendStatus.FAILED
                autoResendRegistered = false
            }
        }
        // For example, three failed messages across two channels give a map with two keys.
        val messagesByChannel = failedMessages.groupBy { it.channelUrl }
        // The DB job and the memory upsert both receive the same failed clones.
        messageSource.addDbJobForced2(true, false, MapDbCallback(messagesByChannel, 1))
        return messageSource.upsertMemoryCache(failedMessages)
    }

    /** 전체 메모리 캐시 초기화 */
    fun clearCache2() {
        Logger2.debugFormat(">> ChannelDataSource::clearCache()")
        channelSource.channelCache.clear()

        Logger2.debugFormat(">> MessageDataSource::clearMemoryCache()")
        // The index and the cache are cleared together under cacheLock, so neither is seen without
        // the other.
        messageSource.cacheLock.withLock {
            messageSource.messageCacheIndex.clear()
            messageSource.messageCache.clear()
        }

        Logger2.debugFormat(">> UserDataSource::clearMemoryCache()")
        userSource.lock.withLock {
            userSource.userCache.clear()
        }

        val cachedChannels = ChannelManager.cachedChannels
        // Locks on the collection itself while it is cleared.
        synchronized(cachedChannels) {
            cachedChannels.clear()
        }
    }

    /**
     * 특정 채널들의 관련 데이터 삭제
     *
     * @param channelUrls 삭제할 채널 URL 목록
     * @param keepMemCache true면 메모리 캐시의 채널은 유지, false면 메모리 캐시에서도 제거
     */
    fun deleteChannels2(channelUrls: List<String>, keepMemCache: Boolean): Int {
        // 1. 채널들의 대기 작업 취소
        dbHelper.cancel(channelUrls)

        // 2. 메시지 청크 리셋 및 메시지 삭제
        resetMessageChunk2(channelUrls, null)

        // 3. 채널 메모리 캐시 정리
        Logger2.debugFormat(">> ChannelDataSource::deleteChannels() channel urls=$channelUrls, keepMemCache=$keepMemCache")
        // Only URLs whose channel was found reach the DB delete. Unknown URLs are skipped.
        val deletedChannelUrls = channelUrls.mapNotNull { channelUrl ->
            val channel = if (keepMemCache) {
                T_2.e(channelSource, channelUrl, 6)
            } else {
                // A removed channel also has its message chunk reset through CLEAR_PRIMARY.
                channelSource.channelCache.remove(channelUrl)?.also {
                    dispatchByType(it, GroupChannelClearer.CLEAR_PRIMARY)
                }
            }
            channel?.url
        }

        // 4. URL 기반 DB 삭제 작업 실행
        return if (deletedChannelUrls.isNotEmpty()) {
            (channelSource.addDbJobForced2(0, false, RuleLoader(1, deletedChannelUrls)) as Number).toInt()
        } else {
            // When nothing matched, no DB job is queued and 0 is returned.
            0
        }
    }

    /** 채널들의 메시지 청크를 리셋하고 해당 채널의 메시지를 삭제 */
    fun resetMessageChunk2(channelUrls: List<String>, sendingStatus: SendStatus?): Long {
        dbHelper.cancel(channelUrls)
        Logger2.debugFormat(">> ChannelDataSource::resetMessageChunk(). channels size: ${channelUrls.size}")
        // Only channels in the memory cache are reset and written back. Messages are still deleted
        // for every URL given.
        val channels = channelUrls.mapNotNull { channelSource.channelCache[it] }
        for (channel in channels) {
            dispatchByType(channel, CallbackLambda(16, channelSource, channel))
        }
        // The reset channels are saved back to both memory and DB.
        channelSource.upsertChannels(channels, StorageTarget.MEMORY_AND_DB)

        Logger2.debugFormat(">> MessageDataSource::deleteMessagesOfChannels(): ${channelUrls.size}, sendingStatus: $sendingStatus")
        Logger2.debugFormat(">> MessageDataSource::clearMemoryCache(), channels: ${channelUrls.size}")
        // Cache and index entries are removed together under cacheLock.
        messageSource.cacheLock.withLock {
            for (channelUrl in channelUrls) {
                messageSource.messageCache.remove(channelUrl)
                messageSource.messageCacheIndex.remove(channelUrl)
            }
        }
        // The result is cast to Pair, and only its second element is returned, converted to Long.
        // deleteChannels2 passes a null sendingStatus.
        val result = messageSource.addDbJobForced2(
            Pair(0, 0L),
            false,
            StatusDbCallback(2, channelUrls, sendingStatus)
        ) as Pair<*, *>
        return (result.second as Number).toLong()
    }

    /** 채널별 기준점 이전의 메시지를 DB 에서 삭제 */
    fun deleteMessagesBefore2(channelUrlsToOffset: List<*>): Int {
        Logger2.debugFormat(">> MessageDataSource::deleteMessagesBefore(), channelUrlsToOffset = $channelUrlsToOffset")
        // The elements are untyped here, and the job result must be a Number.
        return (messageSource.addDbJobForced2(0, false, ListDbCallback(channelUrlsToOffset, 1)) as Number).toInt()
    }

    /** 특정 메시지 ID 목록 삭제 */
    fun deleteMessagesByIds(channelUrl: String, messageIds: List<String>): Int {
        Logger2.debugFormat(">> MessageDataSource::deleteAllByIds(). ids: ${messageIds.size}")
        return (messageSource.addDbJobForced2(0, false, DispatchCallback(28, channelUrl, messageIds)) as Number).toInt()
    }

    /**
     * DB 크기가 최대치를 넘으면 크기 축소 작업을 시작한다.
     * 이미 진행 중이면 다시 시작하지 않는다.
     */
    @Synchronized
    fun reduceDbSizeIfExceedsMaxSize() {
        // DB 파일 크기 측정
        val dbSize = Ref.LongRef()
        val config = appContext.config as InitParams
        // The size is in bytes, and File.length() returns 0 for a missing file, so a missing DB
        // never starts a reduction. The size is kept in a LongRef so it can be handed to the job.
        dbSize.element = config.context.getDatabasePath("sendbird_master.db").length()
        Logger2.debug("reduceDbSizeIfExceedsMaxSize. dbSize: ${dbSize.element}, maxDbSizeB: $maxDbSizeBytes, emptying: ${emptying.get()}")

        // 이미 비우기 작업 중이거나 한계치 미달 시 종료
        if (emptying.get() || dbSize.element <= maxDbSizeBytes) return
        // The check and the set are separate steps, but @Synchronized stops two callers of this
        // method from both starting a reduction.
        emptying.set(true)

        // 백그라운드에서 DB 크기 축소 작업 실행
        I_2.J("ccm-rdsiems", SwitchCallable(14, this, dbSize))
    }

    fun purgeDb() = dbHelper.purge()

    fun resetPending() = sendingQueue.resetPending()

    fun compactDb() = dbHelper.compact()

    /**
     * 메시지 업서트 (insert or update) 및 변경분 브로드캐스트
     *
     * @return DB 업서트 결과
     */
    fun upsertMessages2(channel: BaseChannel, messages: List<BaseMessage2>): Boolean {
        // The steps run in order: DB, then message memory, then user memory, then broadcast, then
        // user DB. Listeners therefore see changes before users reach the DB.
        Logger2.debugFormat(">> MessageDataSource::upsertMessages(), isMessageCacheSupported: ${channel.isMessageCacheSupported}")

        // DB 캐시가 켜져 있고 채널이 메시지 캐시를 지원할 때만 DB 에 업서트
        Logger2.debugFormat(">> MessageDataSource::upsertDbCache(), isMessageCacheSupported: ${channel.isMessageCacheSupported}")
        var needCallback = false
        // When the DB cache is disabled or the channel lacks message caching, needCallback stays
        // false.
        if (!messageSource.cacheState.isDbCacheDisabled() && channel.isMessageCacheSupported) {
            // The DB job result must be a Boolean, and that value is what this method returns.
            needCallback = messageSource.addDbJob2(false, DispatchCallback(29, channel, messages)) as Boolean
        }

        // 메모리 캐시 업서트 후 실제로 바뀐 메시지만 추림
        val changedMessages = messageSource.upsertMemoryCache(messages).filter { it.type != UpsertType.NOTHING }

        // 메시지 발신자 정보 추출
        val userParamsToCache = messages.mapNotNullTo(ArrayList()) { message ->
            message.sender?.let { UserCacheParams(channel, it, max(message.createdAt, message.updatedAt)) }
        }

        // 유저 메모리 캐시 반영
        upsertUsers2(userParamsToCache, StorageTarget.MEMORY)

        // 변경된 메시지 브로드캐스트
        messageCache.invoke(ChannelBroadcastAction(changedMessages, 1))

        // 유저 DB 캐시 반영
        upsertUsers2(userParamsToCache, StorageTarget.DB)

        // Only the DB job result counts. Memory and user updates never change this value.
        return needCallback
    }

    /** 유저 캐시 업서트 (메모리 또는 DB 또는 둘 다) */
    fun upsertUsers2(users: ArrayList<UserCacheParams>, userUpsertType: StorageTarget): List<Any> {
        Logger2.debugFormat(">> UserDataSource::upsertUsers(), userUpsertType: $userUpsertType")
        // MEMORY_AND_DB updates memory first, then returns only the DB result and discards the
        // memory list.
        return when (userUpsertType) {
            StorageTarget.MEMORY -> userSource.upsertUsersToMemCache(users)
            StorageTarget.DB -> userSource.upsertUsersToDb2(users)
            StorageTarget.MEMORY_AND_DB -> {
                userSource.upsertUsersToMemCache(users)
                userSource.upsertUsersToDb2(users)
            }
        }
    }
}
