/*
 * Filters channels and upserts the ones that pass through a SQL DAO context, returning the DAO's
 * result. A channel passes only if it is a group or feed and the cache manager's shared
 * cacheEnabled flag is set when that channel is checked.
 */
package app.cache2;

import app.db.DaoContext;

import channel.BaseChannel;

import channel.handler.SqlDaoContext;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ChannelFilterQuery implements DbQuery {
    /**
     * Selects the switch branch; 0 and every other value run identical code.
     */
    public final int mode;
    public final ArrayList channels;
    public final ChannelCacheManager2 cacheManager;

    public ChannelFilterQuery(ArrayList channels, ChannelCacheManager2 cacheManager, int mode) {
        this.mode = mode;
        this.channels = channels;
        this.cacheManager = cacheManager;
    }

    @Override
    public final Object query2(DaoContext cxt) {
        int mode = this.mode;
        ChannelCacheManager2 cacheManager = this.cacheManager;
        switch (mode) {
            case 0:
                SqlDaoContext daoContext = (SqlDaoContext) cxt;

                ArrayList channels = new ArrayList<>();
                for (Object channel : this.channels) {
                    // The flag is read once per channel, so if it turns false partway through,
                    // later channels are dropped; with it off from the start, the upsert gets an
                    // empty list.
                    if (((BaseChannel) channel).isGroupOrFeed() && ((AtomicBoolean) cacheManager.state.cacheEnabled).get()) {
                        channels.add(channel);
                    }
                }
                return daoContext.upsertChannels(channels);

            default:

                SqlDaoContext otherDaoContext = (SqlDaoContext) cxt;

                ArrayList otherChannels = new ArrayList<>();
                for (Object channel : this.channels) {
                    if (((BaseChannel) channel).isGroupOrFeed() && ((AtomicBoolean) cacheManager.state.cacheEnabled).get()) {
                        otherChannels.add(channel);
                    }
                }
                return otherDaoContext.upsertChannels(otherChannels);
        }
    }
}
