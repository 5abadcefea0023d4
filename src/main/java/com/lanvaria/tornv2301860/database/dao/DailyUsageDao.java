/*
 * Declares Room's data access for DailyUsage rows: inserting or deleting one entity, reading every
 * row, and reading only the rows whose id appears in an int array.
 */
package com.lanvaria.tornv2301860.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.lanvaria.tornv2301860.database.entity.DailyUsage;

import java.util.List;

@Dao
public interface DailyUsageDao {
    @Insert
    void insert(DailyUsage usageTimeline);

    @Delete
    void delete(DailyUsage usageTimeline);

    @Query("SELECT * FROM DailyUsage")
    List<DailyUsage> getAll();

    @Query("SELECT * FROM DailyUsage WHERE id IN (:userIds)")
    List<DailyUsage> loadAllByIds(int[] userIds);
}
