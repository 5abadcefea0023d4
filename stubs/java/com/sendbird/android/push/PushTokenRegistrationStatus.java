// Stand-in for the chat SDK (com.sendbird.*), which no registry serves: SUCCESS once the token is
// registered for the connected user, PENDING while no user is connected (registered at the next connect).
package com.sendbird.android.push;

public enum PushTokenRegistrationStatus {
    SUCCESS,
    PENDING,
    ERROR
}
