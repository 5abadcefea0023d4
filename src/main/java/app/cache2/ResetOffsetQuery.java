/*
 * Applies per-channel purge data through one of two DAOs, chosen by mode, and returns g9.C_2.a in
 * both branches. Mode 0 logs the map and, when it is non-empty, runs a DispatchTask over the SQL
 * DAO context and the map in a transaction on the writable database. Any other mode upserts each
 * entry's value list as messages under its key.
 */
package app.cache2;

import android.database.sqlite.SQLiteDatabase;

import app.db.DaoContext;
import app.log.LogTag;
import app.log.Logger2;
import app.message3.MessageDaoImpl;
import app.shadow.DispatchTask;
import app.ui2.AppHelpersKt;

import channel.handler.SqlDaoContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ResetOffsetQuery implements DbQuery {
    public final int mode;
    /**
     * Keys must be Strings and, outside mode 0, values must be Lists, or the casts throw;
     * insertion order sets the upsert order.
     */
    public final LinkedHashMap messagePurgeOffset;

    public ResetOffsetQuery(LinkedHashMap messagePurgeOffset, int mode) {
        this.mode = mode;
        this.messagePurgeOffset = messagePurgeOffset;
    }

    @Override
    public final Object query2(DaoContext cxt) {
        int mode = this.mode;
        g9.C_2 unit = g9.C_2.a;
        LinkedHashMap messagePurgeOffset = this.messagePurgeOffset;
        switch (mode) {
            case 0:
                SqlDaoContext daoContext = (SqlDaoContext) cxt;
                ArrayList sinks = Logger2.sinks;
                Logger2.logFormatted(LogTag.DB, ">> BaseChannelDaoImpl::resetLastMessage(), messagePurgeOffset=" + messagePurgeOffset);
                if (!messagePurgeOffset.isEmpty()) {
                    AppHelpersKt.runInTransaction((SQLiteDatabase) daoContext.writableDatabase, new DispatchTask(16, daoContext, messagePurgeOffset));
                }
                return unit;

            default:
                MessageDaoImpl messageDaoImpl = (MessageDaoImpl) cxt;
                for (Map.Entry entry : (Set<Map.Entry>) messagePurgeOffset.entrySet()) {
                    messageDaoImpl.upsertMessages((String) entry.getKey(), (List) entry.getValue());
                }
                return unit;
        }
    }
}
