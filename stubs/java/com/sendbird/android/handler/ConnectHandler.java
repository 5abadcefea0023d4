// Stand-in for the chat SDK (com.sendbird.*), which no registry serves: the result of SendbirdChat.connect.
package com.sendbird.android.handler;

import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.user.User;

public interface ConnectHandler {
    void onConnected(User user, SendbirdException e);
}
