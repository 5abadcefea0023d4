/*
 * Binds a DAO and one TimelineUsage row into a callback that receives an SQL connection. Mode 0
 * deletes that row and any other mode inserts it, both through static helpers on
 * TimelineUsageDao_Impl.
 */
package com.lanvaria.tornv2301860.database.dao;

import com.lanvaria.tornv2301860.database.entity.TimelineUsage;

import functions.FlowCollector;

import sql.SqlConnection;

public final class TimelineUsageWriter implements FlowCollector {
    // Selects which DAO operation invoke() runs.
    public final int mode;
    public final TimelineUsageDao_Impl dao;
    public final TimelineUsage usage;

    public TimelineUsageWriter(TimelineUsageDao_Impl timelineUsageDao_Impl, TimelineUsage timelineUsage, int mode) {
        this.mode = mode;
        this.dao = timelineUsageDao_Impl;
        this.usage = timelineUsage;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                return TimelineUsageDao_Impl.deleteUsage(this.dao, this.usage, (SqlConnection) obj);
            default:
                return TimelineUsageDao_Impl.insertUsage(this.dao, this.usage, (SqlConnection) obj);
        }
    }
}
