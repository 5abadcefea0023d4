/*
 * Suspending Room access to the usage timeline rows: insert, delete by primary key, and reads of
 * every row or of the listed ids.
 */
package com.lanvaria.tornv2301860.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.lanvaria.tornv2301860.database.entity.TimelineUsage

@Dao
interface TimelineUsageDao {
    @Insert
    suspend fun insert(usage: TimelineUsage)

    @Delete
    suspend fun delete(usage: TimelineUsage)

    /**
     * An empty array matches no rows.
     */
    @Query("SELECT * FROM TimelineUsage WHERE id IN (:userIds)")
    suspend fun loadAllByIds(userIds: IntArray): List<TimelineUsage>

    @Query("SELECT * FROM TimelineUsage")
    suspend fun getAll(): List<TimelineUsage>
}
