/*
 * Factory for the database's DAO implementations: invoke() builds a TimelineUsageDao_Impl for mode
 * 0 or a BrowserHistoryDao_Impl for any other mode, both bound to the same AppDatabase_Impl.
 */
package com.lanvaria.tornv2301860.database;

import com.lanvaria.tornv2301860.database.dao.BrowserHistoryDao_Impl;
import com.lanvaria.tornv2301860.database.dao.TimelineUsageDao_Impl;

import functions.Function0;

public final class DaoFactory implements Function0 {
    // Selects which DAO invoke() creates.
    public final int mode;
    public final AppDatabase_Impl database;

    public DaoFactory(AppDatabase_Impl appDatabase_Impl, int mode) {
        this.mode = mode;
        this.database = appDatabase_Impl;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return new TimelineUsageDao_Impl(this.database);
            default:
                return new BrowserHistoryDao_Impl(this.database);
        }
    }
}
