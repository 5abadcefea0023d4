/*
 * Callback with a single method that receives a Message object.
 */
package app.net.socket;

import R7.Message;

public interface MessageListener {
    void onMessage(Message message);
}
