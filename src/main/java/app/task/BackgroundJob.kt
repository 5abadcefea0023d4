/*
 * Runs one of several background jobs, chosen by the integer type code, with the stored argument
 * cast to whatever that code expects; a code paired with the wrong argument type fails with a cast
 * exception. The jobs are a delayed retry, reading a file's length, handing a websocket event to
 * its handler, three config and installation lookups, marking feed notification messages read,
 * clearing the local cache, one step of the message auto-resender, and a message change-log sync
 * for any code not listed. The auto-resend step peeks at the head of a shared queue, fetches its
 * channel and re-sends it as a user, file or multiple-files message. It then blocks on a latch
 * until a callback fills a shared result reference, sorts the outcome into succeeded, retryable or
 * failed, and decides whether to drop the message and start the next resend. Code 1 is also
 * submitted by the auto-resend step itself, to size files on a separate executor during
 * validation.
 */
package app.task

import callbacks.UserMessageSendCallback
import changelogs.MessageChangeLogsFetcher
import channel.FeedChannel
import channel.FileResendCallback
import channel.GroupChannel
import channel.MultipleFilesResendCallback
import channel.UserResendCallback
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.remoteconfig.RemoteConfigComponent
import com.google.firebase.remoteconfig.internal.ConfigStorageClient
import com.sendbird.android.params.FileMessageCreateParams
import com.sendbird.android.params.UserMessageCreateParams
import command.FallbackSendAction
import command.SendUserMessageCommand
import completion.SyncCompletionCallback
import config.AppInfo
import connection.WebSocketEventHandler
import context.CacheClearTask
import errors.ErrorCodes
import exception.ClientSideException
import exception.SendbirdException
import fallback.FallbackFactory
import filter.PayloadFilter
import handler.FileMessageHandler
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import app.log.LogTag
import log.Logger
import manager.BroadcastEvent
import manager.ChannelManager
import app.message.BaseMessage
import app.message.FileMessage
import app.message.MessageStatus
import app.message.MultipleFilesMessage
import app.message.ReplyType
import message.SendingStatus
import message.UserMessage
import messagemanager.FileMessageSender
import app.message3.FileUploadCallback
import app.channel.sync.MessageChangeLogsSync
import messagemanager.MessageManager
import messagemanager.MultipleFilesMessageSender
import messagemanager.MultipleFilesUploadTask
import messagemanager.PendingSend
import messagemanager.ResendFailed
import messagemanager.ResendRetryable
import messagemanager.ResendSucceeded
import messagemanager.SendResultReference
import messagemanager.UserMessageHandlerWrapper
import messageutils.MessageCloner
import network.ApiClientProvider
import params.ChangeLogsRequestParams
import references.SentCallbackReference
import request.FileUploadRequest
import requests.RequestDispatcher
import resend.MessageAutoResenderTask
import result.ResendResult
import sync.ChangeLogsResultHandler
import threads.ExecutorFactory
import upload.UploadResponseHandler
import websocket.WebSocketCallbackImpl

/**
 * Holds a loosely typed argument and the code that says how to interpret it. Each call to call()
 * runs exactly one branch. Codes 1, 3, 4 and 5 return a value; every other branch returns Unit, so
 * the caller only reads results for those four.
 */
class BackgroundJob(val taskArg: Any?, val taskType: Int) : Callable<Any?> {
    /**
     * The suppression covers the unchecked generic casts in the auto-resend branch, where the
     * queue and the enabled flag arrive typed as Any and are cast to
     * LinkedBlockingQueue<BaseMessage> and AtomicReference<Boolean>.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(Exception::class)
    override fun call(): Any? {
        // An unmatched code does not raise an error. It falls into the else branch and is treated
        // as a change-log sync, so any new job type must be added as its own case before the else.
        when (taskType) {
            0 -> { // ExponentialBackoffRetryTask: wait, retry, then allow the next retry
                val taskArg = taskArg as ExponentialBackoffRetryTask
                // Thread.sleep blocks the executing worker thread for backOffPeriod milliseconds
                // before the retry runs. An interrupt during the sleep throws InterruptedException
                // out of call(), which the declared Throws allows, and then neither the retry nor
                // the flag reset happens.
                Thread.sleep(taskArg.backOffPeriod)
                // When call is null nothing runs, but the flag is still reset. If run() throws,
                // the next line is skipped and isExecuteNextRetry stays true.
                taskArg.call?.run()
                (taskArg.isExecuteNextRetry as AtomicBoolean).set(false)
                return Unit
            }
            1 -> { // file size, computed on its own executor while validating multiple files
                val file = taskArg as File
                // length() returns a Long, which is returned whole. A missing file has length 0.
                return file.length()
            }
            2 -> { // WebSocketCallbackImpl
                // The handler is read from the callback's task reference when the job runs, not
                // when it is created. The callback object itself is passed as the event. If the
                // reference is empty, casting null to the non-null handler type throws.
                val taskArg = taskArg as WebSocketCallbackImpl
                (taskArg.task.get() as WebSocketEventHandler).handle(taskArg)
                return Unit
            }
            3 -> {
                // Returns whatever this call yields, passing the installations instance as the
                // only argument.
                return FirebaseInstallations.a(taskArg as FirebaseInstallations)
            }
            4 -> {
                // The default value is returned as is, to whoever reads the Future.
                return (taskArg as RemoteConfigComponent).getDefault()
            }
            5 -> { // read stored config
                // Any exception from read() propagates out of call() and reaches the caller
                // through the Future.
                return (taskArg as ConfigStorageClient).read()
            }
            6 -> { // FeedChannel.notifyMyLastReadUpdated
                val feedChannel = taskArg as FeedChannel
                // The verbose log marks entry into the feed-channel update. The debug log below
                // records the values actually sent to storage.
                Logger.verbose(">> FeedChannel::notifyMyLastReadUpdated()")
                val groupChannel = feedChannel.groupChannel
                // The group channel's myLastRead is the source. It is copied onto the feed channel
                // first, so both report the same timestamp before stored messages are updated.
                val timestamp = groupChannel.myLastRead
                feedChannel.myLastRead = timestamp
                val channelManager = feedChannel.channelManager
                val messageDataSource = channelManager.messageDataSource()
                val channelUrl = groupChannel.channelUrl
                // READ is the status applied to the channel's notification messages up to the
                // timestamp, as the following debug line records for
                // updateAllNotificationMessageStatusBefore.
                val statusBefore = MessageStatus.READ
                val dao = messageDataSource.dao
                Logger.debug(">> MessageDataSource::updateAllNotificationMessageStatusBefore(), channelUrl=$channelUrl, timestamp = $timestamp")
                // The DAO executes an operation built from the same channel URL, timestamp and
                // status that were just logged, with false as its first argument.
                dao.execute(false, com.google.firebase.remoteconfig.internal.c_2(channelUrl, timestamp, statusBefore))
                // The broadcast goes out only after the DAO call has been issued, so listeners are
                // notified after the stored statuses have been asked to change.
                val event = BroadcastEvent(1, 24)
                channelManager.broadcaster.broadcast(event)
                return Unit
            }
            7 -> { // clears the cached messages and channels when local caching is on
                val cacheClearTask = taskArg as CacheClearTask
                // The local-cache flag is read when the job runs, not when it was scheduled. If
                // caching was turned off in between, nothing is cleared and the job still returns
                // Unit.
                if ((cacheClearTask.context.useLocalCache as AtomicBoolean).get()) {
                    val messageDataSource = cacheClearTask.channelManager().messageDataSource()
                    // Both the channel table and the message table are cleared. With caching off,
                    // neither is touched.
                    messageDataSource.channelDao.clear()
                    messageDataSource.dao.clear()
                }
                return Unit
            }
            8 -> { // MessageAutoResender task: resends the first queued message
                // Runs one step of the auto-resender: resend the head message once, then,
                // depending on the outcome, remove it and ask the resender to continue.
                val taskArg = taskArg as MessageAutoResenderTask
                val channelManager = taskArg.channelManager as ChannelManager
                // The queue is shared with the resender, which owns adding to it. This step only
                // peeks at it, polls it and removes from it.
                val taskQueue = taskArg.queue as LinkedBlockingQueue<BaseMessage>
                // peek() leaves the message in the queue while it is being resent, so it is
                // removed only after the outcome is known. On an empty queue peek() returns null
                // and the step does nothing, including not calling resendNext.
                val messageTask = taskQueue.peek()
                // When auto-resend is disabled, the head message stays queued untouched and no
                // further step is triggered from here.
                if (messageTask != null && (taskArg.isEnabled as AtomicReference<Boolean>).get()) {
                    // The labelled block yields one ResendResult. The early return on
                    // channel-fetch failure skips the whole send and reports ResendFailed carrying
                    // the original queued message.
                    val resendResult: ResendResult = run resend@{
                        val channel = try {
                            // Blocks until the channel is available. Only SendbirdException is
                            // turned into ResendFailed; any other exception escapes call() with
                            // the message still at the head of the queue.
                            ChannelManager.fetchChannelBlocking(channelManager, messageTask.channelType, messageTask.channelUrl, true, false, 48)
                        } catch (e: SendbirdException) {
                            Logger.debug("Channel is not available when auto-resending ($e)")
                            return@resend ResendFailed(messageTask, e)
                        }
                        // The channel's message manager supplies the context, the send queue, the
                        // pending and failure hooks, and the upload executors used by all three
                        // message kinds below.
                        val messageManager = channel.messageManager
                        // One latch and one result holder are shared by every callback created
                        // below. await() further down has no timeout, so each dispatch path must
                        // end in a callback, or in the explicit countDown on the group-channel
                        // check, for this thread to continue.
                        val countDownLatch = CountDownLatch(1)
                        // Ref.ObjectRef is a mutable holder the callbacks can write to. Its
                        // element starts as null, and the non-null assertion after await() relies
                        // on the result being stored before the latch is released.
                        val resultRef = Ref.ObjectRef<Pair<BaseMessage?, SendbirdException?>>()
                        // the send result; only a non-group channel for multiple files skips the wait
                        val sendingResult: Pair<BaseMessage?, SendbirdException?> = run send@{
                            // The dispatch label lets validation failures leave the when early
                            // with return@dispatch after reporting to the callback. Control then
                            // reaches the await below, and the result comes back through the
                            // callback.
                            run dispatch@{
                                when (messageTask) {
                                    is UserMessage -> {
                                        val callback = UserResendCallback(resultRef, countDownLatch)
                                        // A positive messageId means the server already accepted
                                        // this message. It is rejected with a client-side error,
                                        // code 5, through the callback, without being marked
                                        // pending.
                                        if (messageTask.messageId > 0L) {
                                            Logger.debug("Invalid arguments. Cannot resend a succeeded message.")
                                            callback.onResult(null, ClientSideException("Cannot resend a succeeded user message.", 5))
                                        } else {
                                            // The channel's current state is copied onto the
                                            // queued message before it is cloned, so the clone
                                            // that is actually sent carries that state.
                                            messageTask.applyChannelState(channel.channelState())
                                            val userMessageParams =
                                                if (messageTask.source.isFromServer) null else messageTask.messageCreateParams
                                            val finalMessageCreateParams =
                                                userMessageParams ?: UserMessageCreateParams(messageTask)
                                            // The resend callback is wrapped so it can be handed
                                            // to failBeforeSend and UserMessageSendCallback, which
                                            // deliver the final message or error into resultRef.
                                            val wrappedCallback = UserMessageHandlerWrapper(callback)
                                            val senderChannelManager = messageManager.channelManager
                                            val context = messageManager.context
                                            // A clone is sent rather than the queued object. The
                                            // clone is set to PENDING with createdAt reset to now,
                                            // so the original at the head of the queue is not
                                            // changed by the send.
                                            val userMessageForSend = MessageCloner.cloneMessage(messageTask) as UserMessage
                                            userMessageForSend.setSendingStatus(SendingStatus.PENDING)
                                            userMessageForSend.createdAt = System.currentTimeMillis()

                                            // update userMessage state to PENDING
                                            messageManager.onMessagePending(channel, userMessageForSend)

                                            // The clone has already been reported as pending.
                                            // Without a current user it is failed through
                                            // failBeforeSend with code 4 instead of being sent,
                                            // which still completes the callback.
                                            if (context.currentUser() == null) {
                                                messageManager.failBeforeSend(
                                                    channel,
                                                    userMessageForSend,
                                                    ClientSideException("Connection must be made before you send message.", 4),
                                                    wrappedCallback
                                                )
                                            } else {
                                                // A fallback action is built only when the params
                                                // ask for the fallback API. Otherwise the command
                                                // carries null.
                                                val fallbackAction =
                                                    if (finalMessageCreateParams.useFallbackApi) {
                                                        FallbackSendAction(context, channel, userMessageForSend, finalMessageCreateParams, 0)
                                                    } else {
                                                        null
                                                    }
                                                // The command carries the clone's request id and the
                                                // channel URL, with every other field taken from the
                                                // resolved params. Params rebuilt from a
                                                // server-sourced message therefore reflect that
                                                // message's fields.
                                                val command = SendUserMessageCommand(
                                                    userMessageForSend.requestId,
                                                    finalMessageCreateParams.parentMessageId,
                                                    channel.url(),
                                                    finalMessageCreateParams.message,
                                                    finalMessageCreateParams.data,
                                                    finalMessageCreateParams.customType,
                                                    finalMessageCreateParams.mentionType,
                                                    finalMessageCreateParams.mentionedMessageTemplate,
                                                    finalMessageCreateParams.mentionedUserIds,
                                                    finalMessageCreateParams.pushNotificationDeliveryOption,
                                                    finalMessageCreateParams.metaArrays,
                                                    finalMessageCreateParams.translationTargetLanguages,
                                                    finalMessageCreateParams.appleCriticalAlertOptions,
                                                    finalMessageCreateParams.pollId,
                                                    finalMessageCreateParams.replyToChannel,
                                                    finalMessageCreateParams.isPinnedMessage,
                                                    fallbackAction
                                                )
                                                // UserMessageSendCallback receives the command, both
                                                // managers, the channel, the wrapped callback and
                                                // the pending clone. The send outcome reaches
                                                // resultRef only through that wrapped callback.
                                                senderChannelManager.commandSender.send(
                                                    true,
                                                    command,
                                                    UserMessageSendCallback(
                                                        command,
                                                        senderChannelManager,
                                                        channel,
                                                        messageManager,
                                                        channel,
                                                        wrappedCallback,
                                                        userMessageForSend
                                                    )
                                                )
                                            }
                                        }
                                    }

                                    is FileMessage -> {
                                        // File messages follow the same shape as user messages,
                                        // with a callback bound to the same result holder and
                                        // latch.
                                        val callback = FileResendCallback(resultRef, countDownLatch)
                                        if (messageTask.messageId > 0L) {
                                            // A positive messageId means the file message was
                                            // already accepted. The error is logged as a warning
                                            // and returned through the callback, code 5.
                                            val invalidResendFileMessageError = ClientSideException("Cannot resend a succeeded file message.", 5)
                                            Logger.warn(invalidResendFileMessageError.message)
                                            callback.onResult(null, invalidResendFileMessageError)
                                        } else {
                                            messageTask.applyChannelState(channel.channelState())
                                            // If the message has stored params, messageFile() is
                                            // asserted non-null inside also, which throws when it
                                            // is null. Otherwise params are rebuilt from the
                                            // message with null as the second argument.
                                            val params = messageTask.messageCreateParams?.also { messageTask.messageFile()!! }
                                                ?: FileMessageCreateParams(messageTask, null)
                                            // Neither a local file nor a URL means there is
                                            // nothing to send. This fails with code 5 before the
                                            // message is marked pending.
                                            if (params.file == null && params.fileUrl == null) {
                                                val invalidParamsException = ClientSideException(
                                                    "At least one of file or fileUrl in FileMessageCreateParams should be set.",
                                                    5
                                                )
                                                Logger.warn(invalidParamsException.message)
                                                callback.onResult(null, invalidParamsException)
                                            } else {
                                                val context = messageManager.context
                                                try {
                                                    // The property is read only for the
                                                    // SendbirdException it can throw. A failure is
                                                    // reported through the callback and leaves dispatch
                                                    // without marking the message pending.
                                                    params.fileUrlOrFile
                                                } catch (e: SendbirdException) {
                                                    Logger.debug("onValidationFailed: exception: $e")
                                                    if ((callback as Any) is FileMessageHandler) {
                                                        (callback as FileMessageHandler).onResult(null, e)
                                                        return@dispatch
                                                    }
                                                    callback.onResult(null, e)
                                                    return@dispatch
                                                }
                                                // Instead of cloning, a new FileMessage is built
                                                // from the original's JSON. The original's extraData
                                                // is captured first and copied onto the new object
                                                // after construction.
                                                val oldExtraData = messageTask.extraData
                                                val messageContext = messageTask.context()
                                                val messageChannelManager = messageTask.channelManager
                                                val json = messageTask.toJson()
                                                val pendingMessage = FileMessage(messageContext, messageChannelManager, json)
                                                pendingMessage.extraData.putAll(oldExtraData)
                                                // As with user messages, the copy is set to PENDING
                                                // with a fresh createdAt and reported pending before
                                                // the connection check.
                                                pendingMessage.setSendingStatus(SendingStatus.PENDING)
                                                pendingMessage.createdAt = System.currentTimeMillis()
                                                messageManager.onMessagePending(channel, pendingMessage)
                                                // Without a current user, the already-pending copy
                                                // is failed with code 4 through failBeforeSend
                                                // rather than by calling the callback directly.
                                                if (context.currentUser() == null) {
                                                    messageManager.failBeforeSend(
                                                        channel,
                                                        pendingMessage,
                                                        ClientSideException("Connection must be made before you send message.", 4),
                                                        callback
                                                    )
                                                } else {
                                                    // Resolving uploadable file info can fail. Because
                                                    // the message is already pending, the failure goes
                                                    // through failBeforeSend so the pending state is
                                                    // resolved, then dispatch ends.
                                                    val fileInfo = try {
                                                        params.getOrCreateUploadableFileInfo()
                                                    } catch (e: SendbirdException) {
                                                        messageManager.failBeforeSend(channel, pendingMessage, e, callback)
                                                        return@dispatch
                                                    }
                                                    // Wraps MessageManager.onSendMessageSucceeded, named
                                                    // by method name and JVM signature, as a callable
                                                    // reference handed to the file sender.
                                                    val onSendMessageSucceeded = SendResultReference(
                                                        4,
                                                        messageManager,
                                                        MessageManager::class.java,
                                                        "onSendMessageSucceeded",
                                                        "onSendMessageSucceeded(Lcom/sendbird/android/channel/BaseChannel;Lcom/sendbird/android/message/BaseMessage;ZLjava/lang/Object;)V",
                                                        0,
                                                        0
                                                    )
                                                    // Same wrapping for onSendMessageFailed, whose
                                                    // signature also takes the SendbirdException.
                                                    val onSendMessageFailed = SendResultReference(
                                                        4,
                                                        messageManager,
                                                        MessageManager::class.java,
                                                        "onSendMessageFailed",
                                                        "onSendMessageFailed(Lcom/sendbird/android/channel/BaseChannel;Lcom/sendbird/android/message/BaseMessage;Lcom/sendbird/android/exception/SendbirdException;Ljava/lang/Object;)V",
                                                        0,
                                                        1
                                                    )
                                                    // The sender ties together the channel, the pending
                                                    // copy, the file info, the resend callback and the
                                                    // two manager hooks. It is what finally reports the
                                                    // result.
                                                    val sendFileMessageHelper = FileMessageSender(
                                                        channel,
                                                        pendingMessage,
                                                        fileInfo,
                                                        callback,
                                                        onSendMessageSucceeded,
                                                        onSendMessageFailed
                                                    )
                                                    // The fallback flag and a fallback built from the
                                                    // sender and params are both handed to PendingSend.
                                                    // Any use of the fallback depends on that flag.
                                                    val useFallbackApi = params.useFallbackApi
                                                    val fallback = FallbackFactory.forFileMessage(sendFileMessageHelper, params)
                                                    // A reference to
                                                    // FileMessageSender.onFileMessageSent, which
                                                    // PendingSend holds as its completion step.
                                                    val onFileMessageSent = SentCallbackReference(
                                                        2,
                                                        sendFileMessageHelper,
                                                        FileMessageSender::class.java,
                                                        "onFileMessageSent",
                                                        "onFileMessageSent(Lcom/sendbird/android/auth/internal/utils/Either;Z)V",
                                                        0,
                                                        5
                                                    )
                                                    // The pending send is queued on the channel before
                                                    // any upload starts, so its queue position is fixed
                                                    // now even if the upload finishes later.
                                                    val fileMessageSentCallBack = PendingSend(sendFileMessageHelper, useFallbackApi, fallback, onFileMessageSent)
                                                    messageManager.sendQueue.enqueue(channel, fileMessageSentCallBack)
                                                    // A Left holds a local File that must be uploaded
                                                    // first. For a URL source no upload starts here, and
                                                    // the queued PendingSend is left to proceed on its
                                                    // own.
                                                    if (fileInfo.fileUrlOrFile is Left<*>) {
                                                        val file = (fileInfo.fileUrlOrFile as Left<*>).value as File
                                                        val fileName = params.fileName
                                                        val mimeType = params.mimeType
                                                        val thumbSizes = params.thumbnailSizes
                                                        val channelUrl = channel.url()
                                                        // FileUploadCallback gets everything it needs to
                                                        // finish the queued send, or fail it, once it
                                                        // receives either an error or an upload response.
                                                        val updateEntityFn = FileUploadCallback(
                                                            pendingMessage,
                                                            sendFileMessageHelper,
                                                            fileMessageSentCallBack,
                                                            params,
                                                            messageManager,
                                                            channel,
                                                            callback
                                                        )
                                                        // validateFile returns an error or null. An error is
                                                        // fed to the same callback as a Left, so a rejected
                                                        // file takes the upload-failure path without any
                                                        // request being made.
                                                        val fileError = messageManager.validateFile(file)
                                                        if (fileError != null) {
                                                            updateEntityFn.invoke(Left(fileError))
                                                        } else {
                                                            val requestId = pendingMessage.requestId
                                                            // The upload request uses the pending copy's request
                                                            // id, together with the file, its name, MIME type,
                                                            // thumbnail sizes and channel URL from params.
                                                            val request = FileUploadRequest(
                                                                requestId,
                                                                file,
                                                                fileName,
                                                                mimeType,
                                                                thumbSizes,
                                                                channelUrl
                                                            )
                                                            // The request goes through the context's API client.
                                                            // UploadResponseHandler forwards the response to
                                                            // updateEntityFn, which completes the queued send.
                                                            RequestDispatcher.dispatch(
                                                                (context.apiClientHolder as ApiClientProvider).apiClient(),
                                                                request,
                                                                UploadResponseHandler(updateEntityFn, messageManager, request, 14)
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    is MultipleFilesMessage -> {
                                        // Multiple-files messages need a group channel. Any other
                                        // channel stores (null, error) directly and counts down,
                                        // then returns that pair from send. The result is
                                        // ResendFailed(null, error), and its code is checked
                                        // below.
                                        val groupChannel = channel as? GroupChannel
                                        if (groupChannel == null) {
                                            val error = SendbirdException("MultipleFilesMessage can only be sent in GroupChannel", 800111)
                                            resultRef.element = Pair(null, error)
                                            countDownLatch.countDown()
                                            return@send resultRef.element!!
                                        }
                                        val callback = MultipleFilesResendCallback(resultRef, countDownLatch)
                                        // An already-accepted message, with a positive id, is
                                        // rejected with code 5 before any validation or pending
                                        // state.
                                        if (messageTask.messageId > 0L) {
                                            Logger.debug("Invalid arguments. Cannot resend a succeeded message.")
                                            callback.onResult(
                                                null,
                                                ClientSideException("Cannot resend a succeeded multiple files message.", 5)
                                            )
                                        } else {
                                            // Uses the group channel's own state, not the generic
                                            // channel state used by the other two message kinds.
                                            messageTask.applyChannelState(groupChannel.groupChannelState)
                                            val multiParams = messageTask.messageCreateParams
                                            // A multiple-files message cannot be rebuilt without
                                            // its stored params, so missing params fail with code
                                            // 5.
                                            if (multiParams == null) {
                                                callback.onResult(null, ClientSideException("Cannot send a message without params.", 5))
                                            } else {
                                                val context = messageManager.context
                                                val sendbirdError: SendbirdException? = run validate@{
                                                    // Requires at least two files and no more than the
                                                    // count limit from app info, which defaults to 30
                                                    // when app info is absent. For example, 3 files with
                                                    // no app info passes; 1 file skips to the error
                                                    // below.
                                                    if (multiParams.uploadableFileInfoList.size >= 2) {
                                                        val fileCount = multiParams.uploadableFileInfoList.size
                                                        val countLimitInfo = context.appInfo as AppInfo?
                                                        if (fileCount <= (countLimitInfo?.multipleFilesMessageFileCountLimit ?: 30)) {
                                                            val files = ArrayList<File>()
                                                            for (uploadableFileInfo in multiParams.uploadableFileInfoList) {
                                                                // Only entries holding a local File are measured.
                                                                // URL entries give null from leftOrNull and are
                                                                // skipped.
                                                                val file = uploadableFileInfo.fileUrlOrFile.leftOrNull() as File?
                                                                if (file != null) {
                                                                    files.add(file)
                                                                }
                                                            }
                                                            if (files.isNotEmpty()) {
                                                                for (file in files) {
                                                                    // Each file gets its own single-thread executor
                                                                    // running a code-1 job. The thread blocks on get()
                                                                    // for the length, and the executor is shut down in
                                                                    // finally whether or not reading succeeded.
                                                                    val executor = Executors.newSingleThreadExecutor(NamedThreadFactory("fi-sz"))
                                                                    val size = try {
                                                                        (executor.submit(BackgroundJob(file, 1)).get() as Number).toLong()
                                                                    } catch (e: Exception) {
                                                                        Logger.error("Failed to calculate the file size", e)
                                                                        0L // 실패 시 기본값
                                                                    } finally {
                                                                        executor.shutdown()
                                                                    }
                                                                    val sizeLimitInfo = context.appInfo as AppInfo?
                                                                    if (size.toLong() > (sizeLimitInfo?.uploadSizeLimit ?: Long.MAX_VALUE)) {
                                                                        return@validate SendbirdException(
                                                                            "The size of all files must be less than or equal to `SendbirdChat.appInfo?.uploadSizeLimit`.",
                                                                            800260
                                                                        )
                                                                    }
                                                                }
                                                            }
                                                            // All files were within the limit, or none were
                                                            // local, so validation reports no error.
                                                            return@validate null
                                                        }
                                                    }
                                                    // Reached only when the file count is below 2 or
                                                    // above the limit.
                                                    ClientSideException(
                                                        "The number of params.uploadableFileInfoList must be greater than or equal to 2 and must be less than or equal to SendbirdChat.multipleFilesMessageFileCountLimit.",
                                                        5
                                                    )
                                                }

                                                // Validation errors are reported before the message
                                                // is marked pending, like the other pre-send checks.
                                                if (sendbirdError != null) {
                                                    callback.onResult(null, sendbirdError)
                                                } else {
                                                    val oldExtraData = messageTask.extraData
                                                    val messageContext = messageTask.context()
                                                    val messageChannelManager = messageTask.channelManager
                                                    val json = messageTask.toJson()
                                                    // As with file messages, a new object is rebuilt
                                                    // from JSON and the original's extraData is copied
                                                    // onto it before it is marked PENDING and
                                                    // timestamped.
                                                    val pendingMessage = MultipleFilesMessage(messageContext, messageChannelManager, json)
                                                    pendingMessage.extraData.putAll(oldExtraData)
                                                    pendingMessage.setSendingStatus(SendingStatus.PENDING)
                                                    pendingMessage.createdAt = System.currentTimeMillis()
                                                    messageManager.onMessagePending(groupChannel, pendingMessage)
                                                    // Without a current user, the pending copy is failed
                                                    // with code 4 through failBeforeSend.
                                                    if (context.currentUser() == null) {
                                                        messageManager.failBeforeSend(
                                                            groupChannel,
                                                            pendingMessage,
                                                            ClientSideException("Connection must be made before you send message.", 4),
                                                            callback
                                                        )
                                                    } else {
                                                        // Wraps the manager's success hook the same way as
                                                        // for file messages, for the multiple-files sender.
                                                        val onSendMessageSucceeded = SendResultReference(
                                                            4,
                                                            messageManager,
                                                            MessageManager::class.java,
                                                            "onSendMessageSucceeded",
                                                            "onSendMessageSucceeded(Lcom/sendbird/android/channel/BaseChannel;Lcom/sendbird/android/message/BaseMessage;ZLjava/lang/Object;)V",
                                                            0,
                                                            2
                                                        )
                                                        // Wraps the manager's failure hook in the same way.
                                                        val onSendMessageFailed = SendResultReference(
                                                            4,
                                                            messageManager,
                                                            MessageManager::class.java,
                                                            "onSendMessageFailed",
                                                            "onSendMessageFailed(Lcom/sendbird/android/channel/BaseChannel;Lcom/sendbird/android/message/BaseMessage;Lcom/sendbird/android/exception/SendbirdException;Ljava/lang/Object;)V",
                                                            0,
                                                            3
                                                        )
                                                        // The callback is wrapped in Left because the sender
                                                        // takes an Either for its callback.
                                                        val callbackEither = Left(callback)
                                                        val multipleFilesSendResponse = MultipleFilesMessageSender(
                                                            groupChannel,
                                                            pendingMessage,
                                                            callbackEither,
                                                            onSendMessageSucceeded,
                                                            onSendMessageFailed
                                                        )
                                                        val useFallbackApi = multiParams.useFallbackApi
                                                        val onFileMessageSent = SentCallbackReference(
                                                            2,
                                                            multipleFilesSendResponse,
                                                            MultipleFilesMessageSender::class.java,
                                                            "onFileMessageSent",
                                                            "onFileMessageSent(Lcom/sendbird/android/auth/internal/utils/Either;Z)V",
                                                            0,
                                                            6
                                                        )
                                                        // Unlike the single-file path, no fallback object is
                                                        // supplied here, only the fallback flag.
                                                        val multipleFilesMessageSentCallBack =
                                                            PendingSend(multipleFilesSendResponse, useFallbackApi, null, onFileMessageSent)
                                                        // The pending send is queued on the group channel
                                                        // before uploads begin, which fixes its order.
                                                        messageManager.sendQueue.enqueue(groupChannel, multipleFilesMessageSentCallBack)
                                                        val requestId = pendingMessage.requestId
                                                        // The thread name prefix includes the request id,
                                                        // which makes upload threads for a given message
                                                        // identifiable.
                                                        val threadNamePrefix = "mfm_$requestId"
                                                        val executor = ExecutorFactory.createSingleThreadExecutor(
                                                            threadNamePrefix,
                                                            "newSingleThreadExecutor(\u2026actory(threadNamePrefix))"
                                                        )
                                                        // The executor is registered under the request id,
                                                        // so the manager can look it up for this message
                                                        // while its uploads run.
                                                        messageManager.uploadExecutors.put(requestId, executor)
                                                        // The upload task gets its own mutable copy of the
                                                        // file list, so it never changes the params' list.
                                                        // executeCount is the number of files it starts
                                                        // with.
                                                        val fileInfoList = multiParams.uploadableFileInfoList.toMutableList()
                                                        val executeCount = fileInfoList.size
                                                        // The upload task receives the file count, the
                                                        // copied list, the same executor it runs on, the
                                                        // queued send and the callback it reports to.
                                                        androidx.room.I_2.m(
                                                            executor,
                                                            MultipleFilesUploadTask(
                                                                executeCount,
                                                                fileInfoList,
                                                                pendingMessage,
                                                                executor,
                                                                messageManager,
                                                                multipleFilesMessageSentCallBack,
                                                                multipleFilesSendResponse,
                                                                multiParams,
                                                                groupChannel,
                                                                callback
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Blocks the worker thread until a callback releases the latch. There
                            // is no timeout.
                            countDownLatch.await()
                            // Asserts that a result was stored before the latch was released.
                            resultRef.element!!
                        }

                        val finalMessage = sendingResult.first
                        val e = sendingResult.second

                        // Logs the final sending status, or null when no message came back,
                        // together with any error.
                        Logger.logWithTag(
                            LogTag.AUTO_RESENDER,
                            "resend result status:${finalMessage?.sendingStatus()?.toString()}, e:$e"
                        )

                        // result
                        if (finalMessage != null) {
                            // A returned message with no error counts as succeeded. With an error,
                            // the message's isAutoResendable() chooses between retryable and
                            // failed.
                            if (e == null) {
                                ResendSucceeded(finalMessage)
                            } else {
                                if (finalMessage.isAutoResendable()) {
                                    ResendRetryable(finalMessage, e)
                                } else {
                                    ResendFailed(finalMessage, e)
                                }
                            }
                        } else {
                            // With no message, an error is required; a (null, null) result would
                            // throw here.
                            ResendFailed(null, e!!)
                        }
                    }
                    // Only succeeded and failed remove the head and continue. A retryable result
                    // leaves the message at the head and calls neither poll nor resendNext, so it
                    // is tried again on a later step.
                    Logger.logWithTag(LogTag.AUTO_RESENDER, "auto resend result : $resendResult")

                    // send next failed message in queue
                    if (resendResult is ResendSucceeded) {
                        // remove success task
                        taskQueue.poll()
                        // On success the next queued message is resent, if the resender is still
                        // enabled.
                        taskArg.resendNext()
                    } else if (resendResult is ResendFailed) {
                        // remove failed task
                        taskQueue.poll()
                        // Some error codes clear the whole channel: auto-resend is switched off
                        // for that channel URL in storage, and every remaining queued message for
                        // the same URL is removed.
                        if (ErrorCodes.queueClearingCodes.contains(resendResult.exception.code)) {
                            channelManager.messageDataSource().updateChannelAutoResend(messageTask.channelUrl, false)
                            // The failed head was already polled, so this removes only the other
                            // queued messages from the same channel.
                            taskQueue.removeAll { it.channelUrl == messageTask.channelUrl }
                        }
                        // Runs after any clearing, so the next resend starts from a message in
                        // another channel.
                        taskArg.resendNext()
                    }
                }
                // Every path of this branch returns Unit; the outcome is shown only through the
                // queue and the resender.
                return Unit
            }
            else -> { // MessageChangeLogsSync
                // Fetches change logs for one channel, asking for all reply types and a payload
                // filter built with all four options set to true.
                val messageChangeLogsSync = taskArg as MessageChangeLogsSync
                val channelUrl = messageChangeLogsSync.channelUrl
                try {
                    // Blocks to obtain the channel with the same arguments the resender uses. A
                    // SendbirdException here skips the whole fetch and is logged as interrupted.
                    val groupChannel = ChannelManager.fetchChannelBlocking(
                        messageChangeLogsSync.channelManager,
                        messageChangeLogsSync.channelType,
                        channelUrl,
                        true,
                        false,
                        48
                    )
                    val context = messageChangeLogsSync.context
                    val channelManager = messageChangeLogsSync.channelManager
                    val replyType = ReplyType.ALL
                    val params = ChangeLogsRequestParams()
                    params.replyType = replyType
                    params.payloadFilter = PayloadFilter(true, true, true, true)
                    // The result handler is given the sync object and the channel, so the fetched
                    // changes are applied to that channel.
                    val resultHandler = ChangeLogsResultHandler(14, messageChangeLogsSync, groupChannel)
                    // Completion is reported to the sync object through SyncCompletionCallback.
                    // The "done" log below is written once fetch() returns.
                    MessageChangeLogsFetcher(context, channelManager, groupChannel, params, resultHandler)
                        .fetch(SyncCompletionCallback(messageChangeLogsSync))
                    Logger.verbose("MessageChangeLogsSync done: $channelUrl")
                } catch (e: SendbirdException) {
                    // Only SendbirdException is caught. Any other exception escapes call() to the
                    // Future.
                    Logger.verbose("MessageChangeLogsSync interrupted: $channelUrl, e: $e")
                }
                return Unit
            }
        }
    }
}
