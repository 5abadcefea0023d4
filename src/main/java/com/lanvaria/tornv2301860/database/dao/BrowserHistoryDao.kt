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

    @Delete
    fun delete(history: BrowserHistory)
}
