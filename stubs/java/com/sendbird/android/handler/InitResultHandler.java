// Stand-in for the chat SDK (com.sendbird.*), which no registry serves: the result of SendbirdChat.init.
package com.sendbird.android.handler;

import com.sendbird.android.exception.SendbirdException;

public interface InitResultHandler {
    void onMigrationStarted();

    void onInitFailed(SendbirdException e);

    void onInitSucceed();
}
