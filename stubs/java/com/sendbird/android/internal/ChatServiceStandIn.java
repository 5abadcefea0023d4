// Stand-in for the chat service behind the chat SDK (com.sendbird.*), which no registry serves:
// the in-memory server side. A backend issues a session token for a user (as the game backend does
// through the chat service's platform API); connect accepts only the token last issued to that
// user; push tokens are kept per user.
package com.sendbird.android.internal;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ChatServiceStandIn {
    private static final Map<String, String> sessionTokens = new HashMap<>();
    private static final Map<String, Set<String>> pushTokens = new HashMap<>();

    private ChatServiceStandIn() {
    }

    public static synchronized String issueSessionToken(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessionTokens.put(userId, token);
        return token;
    }

    public static synchronized boolean isValidSessionToken(String userId, String token) {
        return token != null && token.equals(sessionTokens.get(userId));
    }

    public static synchronized void addPushToken(String userId, String token) {
        pushTokens.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(token);
    }

    public static synchronized boolean removePushToken(String userId, String token) {
        Set<String> tokens = pushTokens.get(userId);
        return tokens != null && tokens.remove(token);
    }

    public static synchronized Set<String> pushTokens(String userId) {
        Set<String> tokens = pushTokens.get(userId);
        return tokens == null ? new LinkedHashSet<>() : new LinkedHashSet<>(tokens);
    }

    public static synchronized void reset() {
        sessionTokens.clear();
        pushTokens.clear();
    }
}
