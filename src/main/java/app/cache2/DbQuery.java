/*
 * Declares a database operation that runs against a DAO context and may throw IOException.
 */
package app.cache2;

import app.db.DaoContext;

import java.io.IOException;

public interface DbQuery {
    Object query2(DaoContext cxt) throws IOException;
}
