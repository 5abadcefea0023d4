/*
 * Captures a string and an id array for a query that runs once it is given an SQL connection. Mode
 * 0 loads browser history rows and any other mode loads timeline usages.
 */
package com.lanvaria.tornv2301860.database.dao;

import functions.FlowCollector;

import sql.SqlConnection;

public final class IdArrayQuery implements FlowCollector {
    // Selects which DAO query invoke() runs.
    public final int mode;
    public final String name;
    /**
     * The constructor keeps the array reference rather than a copy, so changes made to it before
     * invoke() runs are seen by the query.
     */
    public final int[] ids;

    public IdArrayQuery(String str, int[] iArr, int mode) {
        this.mode = mode;
        this.name = str;
        this.ids = iArr;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                return BrowserHistoryDao_Impl.loadHistoryByIds(this.name, this.ids, (SqlConnection) obj);
            default:
                return TimelineUsageDao_Impl.loadUsagesByIds(this.name, this.ids, (SqlConnection) obj);
        }
    }
}
