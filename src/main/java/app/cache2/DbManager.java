/*
 * Holds the open helper, the DAO handles and an isOpen flag; the synchronized close2 closes the
 * helper when one is set and clears isOpen either way.
 */
package app.cache2;

import app.dao.UserDaoContext;
import app.log.LogTag;
import app.log.Logger2;
import app.message3.MessageDaoImpl;

import channel.handler.SqlDaoContext;

public final class DbManager {
    public boolean isOpen;
    public DbOpenHelper helper;
    public UserDaoContext cacheTransaction;
    public SqlDaoContext channelDao;
    public MessageDaoImpl messageDao;

    public final synchronized void close2() {
        Logger2.logInfo(LogTag.DB, ">> DB::close()");
        if (this.helper != null) {
            this.helper.close();
        }
        this.isOpen = false;
    }
}
