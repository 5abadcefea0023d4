/*
 * Declares a lookup that returns a channel for a thread id and an ignoreCase flag.
 */
package app.cache2;

import channel.BaseChannel;

public interface ChannelFinder {
    public BaseChannel findChannel(String threadId, boolean ignoreCase);
}
