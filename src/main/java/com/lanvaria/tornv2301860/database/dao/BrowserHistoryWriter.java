/*
 * Binds a DAO and one BrowserHistory row into a single-argument callback that receives an SQL
 * connection. Mode 0 deletes that row and any other mode inserts it, both through static helpers
 * on BrowserHistoryDao_Impl.
 */
package com.lanvaria.tornv2301860.database.dao;

import com.lanvaria.tornv2301860.database.entity.BrowserHistory;

import functions.FlowCollector;

import sql.SqlConnection;

public final class BrowserHistoryWriter implements FlowCollector {
    // Selects which DAO operation invoke() runs.
    public final int mode;
    public final BrowserHistoryDao_Impl dao;
    public final BrowserHistory history;

    public BrowserHistoryWriter(BrowserHistoryDao_Impl browserHistoryDao_Impl, BrowserHistory browserHistory, int mode) {
        this.mode = mode;
        this.dao = browserHistoryDao_Impl;
        this.history = browserHistory;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                return BrowserHistoryDao_Impl.deleteHistory(this.dao, this.history, (SqlConnection) obj);
            default:
                return BrowserHistoryDao_Impl.insertHistory(this.dao, this.history, (SqlConnection) obj);
        }
    }
}
