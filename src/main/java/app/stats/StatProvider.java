/*
 * Contract for a named stat source that is initialized with a DbInitCallback.
 */
package app.stats;

import db.DbInitCallback;

public interface StatProvider {
    String getName();
    void init(DbInitCallback callback);
}
