/*
 * A BaseRequest subtype that adds nothing: its constructor passes the channel, message, result and
 * both callbacks straight to BaseRequest.
 */
package app.message3;

import app.callback.ResultCallback;
import app.message.BaseMessage2;
import app.request.BaseRequest;
import app.task.DbResult;
import channel.BaseChannel;

public final class MessageRequest extends BaseRequest {
    public MessageRequest(BaseChannel baseChannel, BaseMessage2 baseMessage2, DbResult dbResult, ResultCallback callback, ResultCallback doneHandler) {
        super(baseChannel, baseMessage2, dbResult, callback, doneHandler);
    }
}
