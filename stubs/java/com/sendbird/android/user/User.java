// Stand-in for the chat SDK (com.sendbird.*), which no registry serves: a connected chat user.
package com.sendbird.android.user;

public class User {
    private final String userId;

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
