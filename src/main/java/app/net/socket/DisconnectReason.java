package app.net.socket;

/**
 * Reason why the socket was disconnected.
 */
public enum DisconnectReason {
    /** Normal disconnect */
    NORMAL,
    /** Disconnected because session key expired */
    SESSION_KEY_EXPIRED,
    /** Disconnected because session token was revoked */
    SESSION_TOKEN_REVOKED,
    /** Disconnected due to a Logi exception */
    LOGI_EXCEPTION,
    /** Disconnected because web socket is not connected */
    WEB_SOCKET_NOT_CONNECTED,
    /** Disconnected after reconnection failed */
    RECONNECTION_FAILED,
    /** Disconnected from an external source */
    EXTERNAL_DISCONNECT
}
