package com.lanvaria.tornv2301860.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.lanvaria.tornv2301860.database.dao.BrowserHistoryDao
import com.lanvaria.tornv2301860.database.dao.TimelineUsageDao
import com.lanvaria.tornv2301860.database.entity.BrowserHistory
import com.lanvaria.tornv2301860.database.entity.TimelineUsage

/**
 * The app's Room database: the browser history and the app's usage timeline. Its
 * implementation is the hand-written [AppDatabase_Impl]; the browser reads and writes history on
 * the main thread.
 */
@Database(entities = [BrowserHistory::class, TimelineUsage::class], version = AppDatabase.VERSION)
abstract class AppDatabase : RoomDatabase() {
    abstract fun browserHistoryDao(): BrowserHistoryDao

    abstract fun timelineUsageDao(): TimelineUsageDao

    companion object {
        const val VERSION = 4
        private const val NAME = "torn_database"

        @Volatile
        private var instance: AppDatabase? = null

        @JvmStatic
        fun getAppDatabase(context: Context?): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context!!.applicationContext, AppDatabase::class.java, NAME)
                    // 1→2 adds the history, 2→3 drops the old daily usage, 3→4 indexes the history.
                    .addMigrations(AppMigration(1, 2, 0), AppMigration(2, 3, 1), AppMigration(3, 4, 2))
                    .allowMainThreadQueries()
                    .build()
                    .also { instance = it }
            }
    }
}
