/*
 * Implements BrowserHistoryDao with prepared SQLite statements. Inserts and deletes go through
 * entity adapters inside a write transaction, clearDuplicatedRecords runs one DELETE, and getAll
 * maps each result row back to a BrowserHistory. Each call waits for the database before it
 * returns, and each prepared statement is closed when done.
 */
package com.lanvaria.tornv2301860.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.lanvaria.tornv2301860.database.entity.BrowserHistory
import kotlin.reflect.KClass

/**
 * Room data access for BrowserHistory, written as Room's compiler writes it (no annotation
 * processor runs in this build). The calls block; the database allows them on the main thread.
 */
class BrowserHistoryDao_Impl(
    private val __db: RoomDatabase,
) : BrowserHistoryDao {
    private val __insertAdapterOfBrowserHistory: EntityInsertAdapter<BrowserHistory> =
        object : EntityInsertAdapter<BrowserHistory>() {
            // nullif turns an id of 0 into NULL, so SQLite picks the rowid. With ids 1 to 7
            // stored, a new entity with id 0 becomes row 8. A nonzero id that is already present
            // aborts with a constraint error, and the passed object keeps id 0 afterwards.
            override fun createQuery(): String =
                "INSERT OR ABORT INTO `BrowserHistory` (`time`,`title`,`url`,`id`) VALUES (?,?,?,nullif(?, 0))"

            // Parameter positions follow the column list above: 1 time, 2 title, 3 url, 4 id.
            override fun bind(statement: SQLiteStatement, entity: BrowserHistory) {
                statement.bindLong(1, entity.timestamp)
                val _tmpTitle = entity.title
                if (_tmpTitle == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindText(2, _tmpTitle)
                }
                statement.bindText(3, entity.url)
                statement.bindLong(4, entity.id.toLong())
            }
        }

    private val __deleteAdapterOfBrowserHistory: EntityDeleteOrUpdateAdapter<BrowserHistory> =
        object : EntityDeleteOrUpdateAdapter<BrowserHistory>() {
            override fun createQuery(): String = "DELETE FROM `BrowserHistory` WHERE `id` = ?"

            override fun bind(statement: SQLiteStatement, entity: BrowserHistory) {
                statement.bindLong(1, entity.id.toLong())
            }
        }

    override fun insert(history: BrowserHistory) {
        // The flags ask for a writable connection inside a transaction, which is rolled back if
        // the insert throws.
        performBlocking(__db, false, true) { _connection ->
            __insertAdapterOfBrowserHistory.insert(_connection, history)
        }
    }

    override fun delete(history: BrowserHistory) {
        performBlocking(__db, false, true) { _connection ->
            __deleteAdapterOfBrowserHistory.handle(_connection, history)
        }
    }

    override fun clearDuplicatedRecords() {
        // As a worked case, rows (1,a), (2,b) and (3,a) keep ids 2 and 3 and delete 1, the older
        // copy of url a.
        performBlocking(__db, false, true) { _connection ->
            val _stmt = _connection.prepare(
                "DELETE FROM BrowserHistory WHERE id NOT IN (SELECT MAX(id) FROM BrowserHistory GROUP BY url)"
            )
            // A single step runs the DELETE, and finally closes the statement even if the step
            // throws.
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    override fun getAll(): List<BrowserHistory> =
        performBlocking(__db, true, false) { _connection -> getAllWithConnection(_connection) }

    companion object {
        @JvmStatic
        fun getAllWithConnection(connection: SQLiteConnection): List<BrowserHistory> {
            val _stmt = connection.prepare("SELECT * FROM BrowserHistory")
            try {
                // Columns are looked up by name, so the column order of SELECT * does not matter,
                // and a missing column throws.
                val _columnIndexOfTimestamp = getColumnIndexOrThrow(_stmt, "time")
                val _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfUrl = getColumnIndexOrThrow(_stmt, "url")
                val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
                val _result = ArrayList<BrowserHistory>()
                while (_stmt.step()) {
                    val _tmpTitle: String? = if (_stmt.isNull(_columnIndexOfTitle)) null else _stmt.getText(_columnIndexOfTitle)
                    val _row = BrowserHistory(_stmt.getLong(_columnIndexOfTimestamp), _tmpTitle, _stmt.getText(_columnIndexOfUrl))
                    // id is not a constructor parameter, so it is copied after the row is built,
                    // with the long narrowed to Int.
                    _row.id = _stmt.getLong(_columnIndexOfId).toInt()
                    _result.add(_row)
                }
                return _result
            } finally {
                _stmt.close()
            }
        }

        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
