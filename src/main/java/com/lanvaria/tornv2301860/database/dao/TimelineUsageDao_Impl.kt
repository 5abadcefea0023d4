/*
 * Stores, deletes and reads TimelineUsage rows through Room, turning entities into bound statement
 * parameters on the way in and rebuilding them from result columns on the way out. Writes use the
 * two adapters built once in init and run on a writable connection inside a transaction. Reads run
 * read-only without a transaction. The getAll query lives in the companion so that a caller
 * already holding a connection, such as opcode 2 of LambdaDispatcher, can run it directly.
 * created_at is stored as its millisecond Long, or as NULL for a null Date, and is read back the
 * same way.
 */
package com.lanvaria.tornv2301860.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.lanvaria.tornv2301860.database.entity.TimelineUsage

import java.util.ArrayList
import java.util.Date
import kotlin.reflect.KClass

class TimelineUsageDao_Impl(
    private val __db: RoomDatabase,
) : TimelineUsageDao {
    private val __insertAdapterOfTimelineUsage: EntityInsertAdapter<TimelineUsage>

    private val __deleteAdapterOfTimelineUsage: EntityDeleteOrUpdateAdapter<TimelineUsage>

    init {
        this.__insertAdapterOfTimelineUsage = object : EntityInsertAdapter<TimelineUsage>() {
            // nullif turns an id of 0 into NULL in the inserted row, while any nonzero id is
            // inserted exactly as given. OR ABORT makes a constraint clash fail the statement, and
            // the error reaches the caller.
            override fun createQuery(): String = "INSERT OR ABORT INTO `TimelineUsage` (`id`,`created_at`,`time`) VALUES (nullif(?, 0),?,?)"

            override fun bind(
                statement: SQLiteStatement,
                value: TimelineUsage,
            ) {
                statement.bindLong(1, value.id.toLong())
                // A null created_at binds SQL NULL. Otherwise its epoch-millisecond value is
                // bound, so a Date whose time is 1000 binds 1000.
                val _tmpCreated_at: Long? = value.created_at?.time
                if (_tmpCreated_at == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindLong(2, _tmpCreated_at)
                }
                statement.bindLong(3, value.time.toLong())
            }
        }
        this.__deleteAdapterOfTimelineUsage = object : EntityDeleteOrUpdateAdapter<TimelineUsage>() {
            // Deletion matches on id alone: the entity's other fields are ignored, and an id with
            // no matching row deletes nothing.
            override fun createQuery(): String = "DELETE FROM `TimelineUsage` WHERE `id` = ?"

            override fun bind(
                statement: SQLiteStatement,
                value: TimelineUsage,
            ) {
                statement.bindLong(1, value.id.toLong())
            }
        }
    }

    override suspend fun insert(usage: TimelineUsage) {
        // The adapter binds and executes the statement, while performSuspending supplies a
        // writable connection and wraps the call in a transaction.
        performSuspending(__db, false, true) { _connection ->
                __insertAdapterOfTimelineUsage.insert(_connection, usage)
            }
    }

    override suspend fun delete(usage: TimelineUsage) {
        performSuspending(__db, false, true) { _connection ->
                __deleteAdapterOfTimelineUsage.handle(_connection, usage)
            }
    }

    override suspend fun loadAllByIds(userIds: IntArray): List<TimelineUsage> {
        val _stringBuilder = StringBuilder()
        // One placeholder is added per id, so three ids give IN (?,?,?); the loop below binds them
        // in array order starting at index 1. An empty array adds no placeholders.
        _stringBuilder.append("SELECT * FROM TimelineUsage WHERE id IN (")
        val _inputSize = userIds.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql = _stringBuilder.toString()
        return performSuspending(__db, true, false) { _connection ->
                val _stmt = _connection.prepare(_sql)
                try {
                    var _argIndex = 1
                    for (_item in userIds) {
                        _stmt.bindLong(_argIndex, _item.toLong())
                        _argIndex++
                    }
                    // Column positions are looked up by name once, before stepping through rows,
                    // and the lookup throws if a column is missing from the result.
                    val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
                    val _columnIndexOfCreatedAt = getColumnIndexOrThrow(_stmt, "created_at")
                    val _columnIndexOfTime = getColumnIndexOrThrow(_stmt, "time")
                    val _result = ArrayList<TimelineUsage>()
                    while (_stmt.step()) {
                        val _tmpTimestamp: Long? =
                            if (_stmt.isNull(_columnIndexOfCreatedAt)) null else _stmt.getLong(_columnIndexOfCreatedAt)
                        // created_at is checked for NULL before it is read, so a missing timestamp
                        // becomes a null Date rather than a Date at 0.
                        val _tmpCreated_at: Date? = if (_tmpTimestamp != null) Date(_tmpTimestamp) else null
                        val _tmpTime = _stmt.getLong(_columnIndexOfTime)
                        // The constructor takes only created_at and time, so id is set afterwards,
                        // with the stored Long narrowed to Int.
                        val _row = TimelineUsage(_tmpCreated_at, _tmpTime)
                        _row.id = _stmt.getLong(_columnIndexOfId).toInt()
                        _result.add(_row)
                    }
                    _result
                } finally {
                    // Closing in finally releases the statement even when binding, a column lookup
                    // or row mapping throws.
                    _stmt.close()
                }
            }
    }

    /**
     * Runs the companion query on a read-only connection without a transaction.
     */
    override suspend fun getAll(): List<TimelineUsage> =
        performSuspending(__db, true, false) { _connection -> getAllWithConnection(_connection) }

    companion object {
        // Runs the getAll query on an already opened connection.
        @JvmStatic
        fun getAllWithConnection(connection: SQLiteConnection): List<TimelineUsage> {
            val _sql = "SELECT * FROM TimelineUsage"
            val _stmt = connection.prepare(_sql)
            try {
                val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfCreatedAt = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfTime = getColumnIndexOrThrow(_stmt, "time")
                val _result = ArrayList<TimelineUsage>()
                // Each step advances to the next row, and the loop ends when none are left, so an
                // empty table returns an empty list.
                while (_stmt.step()) {
                    val _tmpTimestamp: Long? =
                        if (_stmt.isNull(_columnIndexOfCreatedAt)) null else _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpCreated_at: Date? = if (_tmpTimestamp != null) Date(_tmpTimestamp) else null
                    val _tmpTime = _stmt.getLong(_columnIndexOfTime)
                    val _row = TimelineUsage(_tmpCreated_at, _tmpTime)
                    _row.id = _stmt.getLong(_columnIndexOfId).toInt()
                    _result.add(_row)
                }
                return _result
            } finally {
                _stmt.close()
            }
        }

        /**
         * Returns an empty list because the only non-primitive column, created_at, is converted
         * inline to and from Long.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
