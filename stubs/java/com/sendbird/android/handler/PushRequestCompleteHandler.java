// Stand-in for the chat SDK (com.sendbird.*), which no registry serves: the result of a push token registration.
package com.sendbird.android.handler;

import com.sendbird.android.exception.SendbirdException;
import com.sendbird.android.push.PushTokenRegistrationStatus;

public interface PushRequestCompleteHandler {
    void onComplete(PushTokenRegistrationStatus status, SendbirdException e);
}
