/*
 * Upserts a single channel through a SQL DAO context and returns the DAO's result. Both switch
 * branches make the same call, so mode does not change behaviour, and a context that is not a
 * SqlDaoContext makes the cast throw.
 */
package app.cache2;

import app.db.DaoContext;

import channel.BaseChannel;

import channel.handler.SqlDaoContext;

public final class MessageQuery implements DbQuery {
    public final int mode;
    public final BaseChannel channel;

    public MessageQuery(BaseChannel channel, int mode) {
        this.mode = mode;
        this.channel = channel;
    }

    @Override
    public final Object query2(DaoContext cxt) {
        switch (this.mode) {
            case 0:
                SqlDaoContext daoContext = (SqlDaoContext) cxt;
                return daoContext.upsertChannel(this.channel);

            default:
                SqlDaoContext otherDaoContext = (SqlDaoContext) cxt;
                return otherDaoContext.upsertChannel(this.channel);
        }
    }
}
