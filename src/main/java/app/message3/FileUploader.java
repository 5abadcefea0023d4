/*
 * Turns file-upload responses into DbResult values, checks files before upload, and builds
 * follow-up tasks for succeeded, failed and pending messages, passing each to I_2.H with a
 * single-thread executor owned by this instance. It also drives the optional auto-resender:
 * startAutoResender marks it connected and processes its queue, while clearAll cancels its futures
 * and drops its queued messages. Both auto-resender methods synchronize on the resender, so they
 * never run at the same time.
 */
package app.message3;

import androidx.room.I_2;

import app.collections.ListUtils;
import app.connection.ConnectionContext;
import app.errors.IllegalEnumException;
import app.event.MessageListEvent;
import app.exception.ChatException;
import app.exception.ChatStateException;
import app.log.LogTag;
import app.log.Logger2;
import app.message.BaseMessage;
import app.message.SendStatus;
import app.resend.ChannelRequestListener;
import app.storage.NotificationStatStorage;
import app.task.DbResult;
import app.task.DbResultError;
import app.task.DbResultSuccess;
import app.task.ErrorResponse;
import app.task.Response;
import app.task.SuccessResponse;
import app.tasks.AppInfo;
import app.tasks.MessageFailureTask;
import app.tasks.MessageTask;
import app.text.Hashing;
import app.util.StringUtils;
import app.util2.AppUtils;
import auth2.AuthClient;
import channel.BaseChannel;
import channel.handler.ChannelEventHandler;
import request.UploadFileRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sendbird.android.internal.message.UploadableFileUrlInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class FileUploader {
    public final ConnectionContext context;
    public final ChannelEventHandler channelEventHandler;
    public final ChannelRequestListener autoResender;
    public final NotificationStatStorage fileUploader;
    /**
     * Created once per instance; every task built in this class is passed to I_2.H together with
     * this executor.
     */
    public final ExecutorService executor;
    public final ConcurrentHashMap uploadTasks;

    public FileUploader(ConnectionContext context, ChannelEventHandler channelEventHandler, ChannelRequestListener autoResender) {
        this.context = context;
        this.channelEventHandler = channelEventHandler;
        this.autoResender = autoResender;
        this.fileUploader = new NotificationStatStorage(context, channelEventHandler);
        this.executor = StringUtils.newSingleThreadExecutor("msm-m", "newSingleThreadExecutor(\u2026actory(threadNamePrefix))");
        this.uploadTasks = new ConcurrentHashMap<>();
    }

    /**
     * The message is marked SUCCEEDED before the SentMessageTask is built and handed on, so the
     * status is already set when the follow-up work is queued.
     */
    public static final void markSucceeded(BaseMessage baseMessage, BaseChannel baseChannel, Object result, FileUploader fileUploader, boolean shouldNotify) {
        baseMessage.setSendingStatus(SendStatus.SUCCEEDED);
        I_2.H(fileUploader.executor, new SentMessageTask(baseMessage, baseChannel, result, fileUploader, shouldNotify));
    }

    /**
     * Does nothing when there is no auto-resender; otherwise all of its work happens under the
     * resender's lock.
     */
    public final void clearAll() {
        ChannelRequestListener autoResender = this.autoResender;
        if (autoResender != null) {
            synchronized (autoResender) {
                ArrayList loggers = Logger2.loggers;
                Logger2.logInfo(LogTag.AUTO_RESENDER, "clearAll");
                // cancel(true) also interrupts futures that are already running, not just those
                // still waiting.
                for (Future future : (ArrayList<Future>) autoResender.futures) {
                    future.cancel(true);
                }
                ((ArrayList) autoResender.futures).clear();
                // The queued messages are deleted from the message store while the queue still
                // holds them; clearing the queue first would leave nothing to delete or broadcast.
                List list = ((ChannelEventHandler) autoResender.channelEventHandler).messageStore()
                        .delete(ListUtils.toList((LinkedBlockingQueue) autoResender.queue));
                ((ChannelEventHandler) autoResender.channelEventHandler).broadcast(new MessageListEvent(list, 5));
                ((LinkedBlockingQueue) autoResender.queue).clear();
            }
            return;
        }
    }

    /**
     * Success becomes a DbResultSuccess holding the uploaded file's info, and an error response
     * becomes a DbResultError; any other Response type throws IllegalEnumException.
     */
    public final DbResult uploadFile(UploadFileRequest request, Response response) {
        String requestId = request.requestId;
        ConnectionContext context = this.context;
        AuthClient authClient = (AuthClient) context.authClient;
        boolean isSuccess = response instanceof SuccessResponse;
        boolean defaultReachable = false;
        if (isSuccess) {
            Logger2.debugFormat(Hashing.concat(']', "uploadFile: upload file succeeded [", requestId));
            JsonObject responseJson = (JsonObject) ((SuccessResponse) response).value;
            // Missing fields fall back to defaults: no url gives "", no file_size gives -1, and no
            // require_auth gives false.
            String url = AppUtils.getStringOrDefault(responseJson, "url", "");
            int fileSize = AppUtils.getIntOrDefault(responseJson, "file_size", -1);
            JsonArray thumbnails = AppUtils.getJsonArray(responseJson, "thumbnails");
            boolean requireAuth = AppUtils.getBooleanOrDefault(responseJson, "require_auth", false);
            UploadableFileUrlInfo info = new UploadableFileUrlInfo(url, thumbnails, requireAuth, fileSize, request.fileName, request.fileType);
            Boolean reachable = authClient.sessionContext.connectionState.reachable;
            // A null reachable flag is treated as false, so the flag is set to TRUE when it is
            // null or FALSE and left alone when it is already TRUE.
            if (reachable != null ? !reachable.booleanValue() : !defaultReachable) {
                authClient.sessionContext.connectionState.setReachable(Boolean.TRUE);
            }
            return new DbResultSuccess(info);
        }
        if (!(response instanceof ErrorResponse)) {
            throw new IllegalEnumException();
        }
        Logger2.debugFormat(Hashing.concat(']', "uploadFile: upload file failed [", requestId));
        ErrorResponse errorResponse = (ErrorResponse) response;
        ChatException error = errorResponse.error;
        // A connection error while the network is known to be down gets its own error code
        ChatException result = ((AtomicBoolean) context.active).get() && context.isNetworkUnavailable() && error.code == 800120
                ? new ChatException(800251, "Internet is not available before uploading a file.", errorResponse.error) : error;
        // When all three conditions hold, the new 800251 error keeps the server's error as its
        // cause; otherwise the server's error is returned unchanged.
        return new DbResultError(result);
    }

    /**
     * Only a PENDING message that is not already registered for auto-resend gets a MessageTask;
     * any other message is ignored.
     */
    public final void scheduleResend(BaseChannel channel, BaseMessage baseMessage) {
        if (baseMessage.getSendStatus() == SendStatus.PENDING && !baseMessage.autoResendRegistered) {
            MessageTask task = new MessageTask(this, channel, baseMessage, 12);
            I_2.H(this.executor, task);
        }
    }

    /**
     * Logs the channel URL, the message's request and message ids and the exception, then hands
     * the failure to a MessageFailureTask.
     */
    public final void handleSendFailure(BaseChannel channel, BaseMessage baseMessage, ChatException exception, Object result) {
        Logger2.debugFormat("channel: " + channel.getUrl() + ", pendingMessage: (" + baseMessage.getRequestId() + ", "
                + baseMessage.getMessageId() + "), exception: " + exception);
        MessageFailureTask task = new MessageFailureTask(baseMessage, exception, this, channel, result, 4);
        I_2.H(this.executor, task);
    }

    public final void startAutoResender() {
        Logger2.debugFormat(new StringBuilder("startAutoResender() called. auto resender exists: ").append(this.autoResender != null)
                .toString());
        ChannelRequestListener autoResender = this.autoResender;
        if (autoResender != null) {
            // The connected flag is set to TRUE under the same lock, before processQueue runs.
            synchronized (autoResender) {
                ArrayList loggers = Logger2.loggers;
                Logger2.logInfo(LogTag.AUTO_RESENDER, "onConnected");
                ((AtomicReference) autoResender.connected).set(Boolean.TRUE);
                autoResender.processQueue();
            }
            return;
        }
    }

    /**
     * Returns null when the file passes; otherwise returns the first failing check's error without
     * throwing, checking in order: existence (800110), then appInfo presence, then size (800260).
     */
    public final ChatException checkFile(File file) {
        if (!file.exists()) {
            return new ChatException("File does not exist at path " + file.getAbsolutePath() + ".", 800110);
        }
        AppInfo appInfo = (AppInfo) this.context.appInfo;
        if (appInfo == null) {
            ChatStateException exception = new ChatStateException("appInfo is not set when checked before trying to upload a file message.", 4);
            Logger2.logError(exception.getMessage());
            return exception;
        }
        // A file exactly at the limit passes: with uploadSizeLimit 1000, a 1000-byte file is
        // accepted and a 1001-byte file is rejected.
        if (appInfo.uploadSizeLimit < file.length()) {
            return new ChatException("Please check file size before sending using SendbirdChat.appInfo.uploadSizeLimit.",
                    800260);
        }
        return null;
    }
}
