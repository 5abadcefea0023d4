// Stand-in for the chat SDK (com.sendbird.*), which no registry serves: an error with the SDK's code.
package com.sendbird.android.exception;

public class SendbirdException extends Exception {
    private final int code;

    public SendbirdException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
