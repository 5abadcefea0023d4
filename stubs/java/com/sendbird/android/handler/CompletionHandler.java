// Stand-in for the chat SDK (com.sendbird.*), which no registry serves: the result of a request without a value.
package com.sendbird.android.handler;

import com.sendbird.android.exception.SendbirdException;

public interface CompletionHandler {
    void onResult(SendbirdException e);
}
