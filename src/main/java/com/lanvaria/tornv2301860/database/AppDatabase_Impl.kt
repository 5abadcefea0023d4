/*
 * Builds and opens the SQLite schema of AppDatabase for Room. The open delegate creates the two
 * tables with their indexes and stamps the identity hash, onOpen starts invalidation tracking, and
 * each DAO getter hands out one lazily built instance. The table names are repeated in the schema,
 * the tracker and the clear call, so renaming or adding a table means changing all three.
 */
package com.lanvaria.tornv2301860.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.lanvaria.tornv2301860.database.dao.BrowserHistoryDao
import com.lanvaria.tornv2301860.database.dao.BrowserHistoryDao_Impl
import com.lanvaria.tornv2301860.database.dao.TimelineUsageDao
import com.lanvaria.tornv2301860.database.dao.TimelineUsageDao_Impl
import kotlin.reflect.KClass

/**
 * What Room's compiler would generate for [AppDatabase] (no annotation processor runs in this
 * build); Room.databaseBuilder finds it by name.
 */
class AppDatabase_Impl : AppDatabase() {
    /**
     * Each DAO is built on first request and then reused for the life of this database object.
     */
    private val _browserHistoryDao: Lazy<BrowserHistoryDao> = lazy { BrowserHistoryDao_Impl(this) }
    private val _timelineUsageDao: Lazy<TimelineUsageDao> = lazy { TimelineUsageDao_Impl(this) }

    override fun createOpenDelegate(): RoomOpenDelegate =
        object : RoomOpenDelegate(VERSION, IDENTITY_HASH, IDENTITY_HASH) {
            override fun createAllTables(connection: SQLiteConnection) {
                // The id column has no AUTOINCREMENT, so ids are plain rowids. An inserted null id
                // becomes one more than the largest existing id, and ids of deleted newest rows
                // can be reused.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `BrowserHistory` (`id` INTEGER NOT NULL, `time` INTEGER NOT NULL, `title` TEXT, `url` TEXT, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_BrowserHistory_time` ON `BrowserHistory` (`time`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_BrowserHistory_url` ON `BrowserHistory` (`url`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_BrowserHistory_title` ON `BrowserHistory` (`title`)")
                // TimelineUsage uses AUTOINCREMENT, so its ids are not reused after deletes.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `TimelineUsage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_at` INTEGER, `time` INTEGER NOT NULL)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
            }

            // This leaves room_master_table in place, and createAllTables then overwrites its
            // single row 42.
            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `BrowserHistory`")
                connection.execSQL("DROP TABLE IF EXISTS `TimelineUsage`")
            }

            override fun onCreate(connection: SQLiteConnection) {}

            override fun onOpen(connection: SQLiteConnection) {
                // Installs the triggers the invalidation tracker needs, so observers hear of
                // writes to either table.
                internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {}

            override fun onPostMigrate(connection: SQLiteConnection) {}

            // Every schema is reported as valid, so the result of a migration is used without
            // comparing it to the expected tables.
            override fun onValidateSchema(connection: SQLiteConnection): ValidationResult =
                ValidationResult(true, null)
        }

    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "BrowserHistory", "TimelineUsage")

    override fun clearAllTables() {
        // false means the tables have no foreign keys, so they are cleared without deferring
        // constraint checks.
        performClear(false, "BrowserHistory", "TimelineUsage")
    }

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = mapOf(
        BrowserHistoryDao::class to BrowserHistoryDao_Impl.getRequiredConverters(),
        TimelineUsageDao::class to TimelineUsageDao_Impl.getRequiredConverters(),
    )

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

    override fun createAutoMigrations(
        autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
    ): List<Migration> = emptyList()

    override fun browserHistoryDao(): BrowserHistoryDao = _browserHistoryDao.value

    override fun timelineUsageDao(): TimelineUsageDao = _timelineUsageDao.value

    private companion object {
        const val IDENTITY_HASH = "7c1f0b2a9d4e4c3b8a6f5e2d1c0b9a87"
    }
}
