// Stand-in for the chat SDK (com.sendbird.*), which no registry serves. Only what the app calls:
// init, connect, registerPushToken, unregisterPushToken. The work runs on one background thread
// against the in-memory chat service (internal.ChatServiceStandIn); results are posted to the main
// thread, as the SDK does. connect and unregisterPushToken before init throw; registerPushToken
// before init answers its handler with an error.
package com.sendbird.android;

import android.os.Handler;
import android.os.Looper;

import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.handler.CompletionHandler;
import com.sendbird.android.handler.ConnectHandler;
import com.sendbird.android.handler.InitResultHandler;
import com.sendbird.android.handler.PushRequestCompleteHandler;
import com.sendbird.android.internal.ChatServiceStandIn;
import com.sendbird.android.params.InitParams;
import com.sendbird.android.push.PushTokenRegistrationStatus;
import com.sendbird.android.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SendbirdChat {
    static final int ERR_INVALID_INITIALIZATION = 800100;
    static final int ERR_CONNECTION_REQUIRED = 800101;
    static final int ERR_INVALID_PARAMETER = 800110;
    static final int ERR_INVALID_SESSION_TOKEN = 400302;

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static volatile InitParams initParams;
    private static volatile User currentUser;
    private static final List<String> pendingPushTokens = new ArrayList<>();

    private SendbirdChat() {
    }

    /**
     * Never calls onMigrationStarted and ignores the caching and foreground settings in params,
     * whereas the SDK calls onMigrationStarted when its local cache database begins a migration.
     */
    public static void init(InitParams params, InitResultHandler handler) {
        worker.execute(() -> {
            if (params.getAppId() == null || params.getAppId().trim().isEmpty()) {
                post(() -> handler.onInitFailed(new SendbirdException("The chat cannot start without an application id.", ERR_INVALID_INITIALIZATION)));
                return;
            }
            initParams = params;
            post(handler::onInitSucceed);
        });
    }

    public static void connect(String userId, String authToken, ConnectHandler handler) {
        requireInit();
        worker.execute(() -> {
            if (userId == null || userId.isEmpty()) {
                post(() -> handler.onConnected(null, new SendbirdException("No user id to connect the chat with.", ERR_INVALID_PARAMETER)));
                return;
            }
            // A null or never-issued token always fails here, whereas the SDK lets a user connect
            // without a token when the application does not require access tokens.
            if (!ChatServiceStandIn.isValidSessionToken(userId, authToken)) {
                post(() -> handler.onConnected(null, new SendbirdException("The chat service did not issue this session token to this user.", ERR_INVALID_SESSION_TOKEN)));
                return;
            }
            User user = new User(userId);
            currentUser = user;
            synchronized (pendingPushTokens) {
                for (String token : pendingPushTokens) {
                    ChatServiceStandIn.addPushToken(userId, token);
                }
                pendingPushTokens.clear();
            }
            post(() -> handler.onConnected(user, null));
        });
    }

    public static void registerPushToken(String token, PushRequestCompleteHandler handler) {
        if (initParams == null) {
            if (handler != null) post(() -> handler.onComplete(PushTokenRegistrationStatus.ERROR, notStarted()));
            return;
        }
        worker.execute(() -> {
            User user = currentUser;
            PushTokenRegistrationStatus status;
            if (user == null) {
                synchronized (pendingPushTokens) {
                    pendingPushTokens.add(token);
                }
                status = PushTokenRegistrationStatus.PENDING;
            } else {
                ChatServiceStandIn.addPushToken(user.getUserId(), token);
                status = PushTokenRegistrationStatus.SUCCESS;
            }
            if (handler != null) post(() -> handler.onComplete(status, null));
        });
    }

    public static void unregisterPushToken(String token, CompletionHandler handler) {
        requireInit();
        worker.execute(() -> {
            User user = currentUser;
            SendbirdException error = null;
            if (user == null) {
                error = new SendbirdException("No chat user is connected on this device.", ERR_CONNECTION_REQUIRED);
            } else {
                ChatServiceStandIn.removePushToken(user.getUserId(), token);
            }
            SendbirdException result = error;
            if (handler != null) post(() -> handler.onResult(result));
        });
    }

    private static void requireInit() {
        if (initParams == null) {
            throw new RuntimeException(notStarted().getMessage());
        }
    }

    private static SendbirdException notStarted() {
        return new SendbirdException("The chat was not started: call init first.", ERR_INVALID_INITIALIZATION);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
