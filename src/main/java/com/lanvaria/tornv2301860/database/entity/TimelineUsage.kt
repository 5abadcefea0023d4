package com.lanvaria.tornv2301860.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/** Time the app was in use (time), recorded at created_at. */
@Entity
data class TimelineUsage(
    var created_at: Date?,
    var time: Long,
) {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

    val createdAt: Date get() = created_at!!
}
