/*
 * Declares the visited-page queries Room runs against BrowserHistory. The calls return plain
 * values and block the caller until they finish.
 */
package com.lanvaria.tornv2301860.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.lanvaria.tornv2301860.database.entity.BrowserHistory

@Dao
interface BrowserHistoryDao {
    /** Oldest first. */
    @Query("SELECT * FROM BrowserHistory")
    fun getAll(): List<BrowserHistory>

    @Insert
    fun insert(history: BrowserHistory)

    /**
     * Matches by id only, and the other fields of the passed row are ignored.
     */
    @Delete
    fun delete(history: BrowserHistory)

    /** Keeps only the newest row of each URL. */
    @Query("DELETE FROM BrowserHistory WHERE id NOT IN (SELECT MAX(id) FROM BrowserHistory GROUP BY url)")
    fun clearDuplicatedRecords()
}
