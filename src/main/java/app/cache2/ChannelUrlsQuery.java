/*
 * Runs one of two database operations on a list, chosen by mode. Mode 0 logs the custom types and,
 * for a non-empty list, runs a DispatchTask over them and the SQL DAO context in a transaction on
 * the readable database. Any other mode reads the list as channel URL and timestamp pairs, builds
 * one OR-joined WHERE clause and runs a DbOperation with it on the writable database, returning
 * the count as an Integer.
 */
package app.cache2;

import android.database.sqlite.SQLiteDatabase;

import app.dao.DbOperation;
import app.db.DaoContext;
import app.log.LogTag;
import app.log.Logger2;
import app.message3.MessageDaoImpl;
import app.shadow.DispatchTask;
import app.ui2.AppHelpersKt;

import channel.handler.SqlDaoContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ChannelUrlsQuery implements DbQuery {
    public final int mode;
    public final List customTypes;

    public ChannelUrlsQuery(List customTypes, int mode) {
        this.mode = mode;
        this.customTypes = customTypes;
    }

    @Override
    public final Object query2(DaoContext cxt) {
        int mode = this.mode;
        List customTypes = this.customTypes;
        switch (mode) {
            case 0:
                SqlDaoContext daoContext = (SqlDaoContext) cxt;
                ArrayList sinks = Logger2.sinks;
                Logger2.logFormatted(LogTag.DB, ">> BaseChannelDaoImpl::loadChannelUrls(), customTypes=" + customTypes);
                if (customTypes.isEmpty()) {
                    // An empty list returns h9.t_2.a without opening a transaction.
                    return h9.t_2.a;
                }
                return (List) AppHelpersKt.runInTransaction((SQLiteDatabase) daoContext.readableDatabase, new DispatchTask(15, customTypes, daoContext));

            default:
                MessageDaoImpl messageDaoImpl = (MessageDaoImpl) cxt;
                messageDaoImpl.getClass();
                ArrayList otherSinks = Logger2.sinks;
                Logger2.logFormatted(LogTag.DB, "deleteAllBefore in channelUrlsToOffset: " + customTypes);
                int deletedCount = 0;

                // An empty list leaves deletedCount at 0 and touches no database.
                if (!customTypes.isEmpty()) {
                    // One "(channel_url = ? AND created_at <= ?)" term per channel, joined with OR
                    StringBuilder whereClause = new StringBuilder();
                    ArrayList args = new ArrayList();
                    Iterator it = customTypes.iterator();
                    int index = 0;
                    while (it.hasNext()) {
                        Object next = it.next();
                        int nextIndex = index + 1;
                        if (index < 0) {
                            h9.n_2.K();
                            throw null;
                        }
                        // Field a must be the String channel URL and b a Number timestamp, or the
                        // casts throw ClassCastException.
                        g9.l_2 channelOffset = (g9.l_2) next;
                        String channelUrl = (String) channelOffset.a;
                        long createdAt = ((Number) channelOffset.b).longValue();
                        // The separator goes before every term but the first, so two pairs give
                        // (channel_url = ? AND created_at <= ?) OR (channel_url = ? AND created_at
                        // <= ?) with args [url1, t1, url2, t2].
                        if (index > 0) {
                            whereClause.append(" OR ");
                        }
                        whereClause.append("(channel_url = ? AND created_at <= ?)");
                        args.add(channelUrl);
                        // args must stay in placeholder order, URL then timestamp as a string, so
                        // that each bound value lines up with its placeholder.
                        args.add(String.valueOf(createdAt));
                        index = nextIndex;
                    }
                    deletedCount = ((Number) AppHelpersKt.runInTransaction((SQLiteDatabase) messageDaoImpl.writableDatabase, new DbOperation(messageDaoImpl, whereClause, args))).intValue();
                }
                return Integer.valueOf(deletedCount);
        }
    }
}
