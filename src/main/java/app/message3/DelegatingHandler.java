/*
 * Adapts a UserMessageHandler to the SendUserMessageHandler interface: each onResult call passes
 * the message and exception unchanged to the delegate fixed at construction.
 */
package app.message3;

import app.exception.ChatException;
import app.handler.SendUserMessageHandler;
import app.message.UserMessage;
import channel.UserMessageHandler;

public final class DelegatingHandler implements SendUserMessageHandler {
    public final UserMessageHandler delegate;
    
    public DelegatingHandler(UserMessageHandler delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public final void onResult(UserMessage userMessage, ChatException exception) {
        this.delegate.onResult(userMessage, exception);
    }
}
