package com.lanvaria.tornv2301860.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A page the browser showed: when (seconds since the epoch), its title and its URL. */
@Entity(indices = [Index("time"), Index("url"), Index("title")])
data class BrowserHistory(
    @ColumnInfo(name = "time") var timestamp: Long,
    var title: String?,
    var url: String,
) {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}
