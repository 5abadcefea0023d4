/*
 * Implements DailyUsageDao against a RoomDatabase. The constructor prepares one insertion adapter
 * and one deletion adapter, which hold the SQL and bind entity fields, and each write method runs
 * its adapter inside its own transaction. The two read methods build a RoomSQLiteQuery, run it
 * through DBUtil and turn each cursor row into a new DailyUsage by looking up the id, date and
 * seconds columns by name. Statements and cursors are released in finally blocks, so a failed read
 * still returns them.
 */
package com.lanvaria.tornv2301860.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanvaria.tornv2301860.database.entity.DailyUsage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DailyUsageDao_Impl implements DailyUsageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DailyUsage> __insertionAdapterOfDailyUsage;

  private final EntityDeletionOrUpdateAdapter<DailyUsage> __deletionAdapterOfDailyUsage;

  public DailyUsageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDailyUsage = new EntityInsertionAdapter<DailyUsage>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR ABORT makes a constraint conflict fail this statement with an exception.
        // nullif turns an id of 0 into NULL, so for an entity built with id 0 SQLite chooses the
        // key when id is an integer primary key, while any other id is stored as given.
        return "INSERT OR ABORT INTO `DailyUsage` (`id`,`date`,`seconds`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DailyUsage value) {
        // Indexes 1 to 3 follow the column order in the INSERT above, so reordering one side
        // without the other writes values into the wrong columns.
        stmt.bindLong(1, value.getId());
        // A null date is bound as SQL NULL, because bindString does not accept null.
        if (value.date == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.date);
        }
        stmt.bindLong(3, value.getSeconds());
      }
    };
    this.__deletionAdapterOfDailyUsage = new EntityDeletionOrUpdateAdapter<DailyUsage>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone, so the other fields of the passed entity are ignored, and
        // an id with no row deletes nothing.
        return "DELETE FROM `DailyUsage` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DailyUsage value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public void insert(final DailyUsage usageTimeline) {
    __db.assertNotSuspendingTransaction();
    // endTransaction commits only when setTransactionSuccessful was reached, so an exception from
    // the adapter rolls the change back before it propagates.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDailyUsage.insert(usageTimeline);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final DailyUsage usageTimeline) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfDailyUsage.handle(usageTimeline);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<DailyUsage> getAll() {
    final String _sql = "SELECT * FROM DailyUsage";
    // The statement comes from Room's shared pool with zero bound arguments and is handed back by
    // release in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so SELECT * works whatever their order, and a missing column
      // throws here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
      final List<DailyUsage> _result = new ArrayList<DailyUsage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DailyUsage _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpDate;
        // A NULL date stays null in the entity rather than becoming an empty string.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        final long _tmpSeconds;
        _tmpSeconds = _cursor.getLong(_cursorIndexOfSeconds);
        _item = new DailyUsage(_tmpId,_tmpDate,_tmpSeconds);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DailyUsage> loadAllByIds(final int[] userIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // One placeholder is appended per id, so for userIds {4, 7, 9} the SQL ends in IN (?,?,?) and
    // the loop below binds 4, 7 and 9 at indexes 1, 2 and 3.
    _stringBuilder.append("SELECT * FROM DailyUsage WHERE id IN (");
    // A null array throws NullPointerException here, before any query runs.
    final int _inputSize = userIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : userIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
      final List<DailyUsage> _result = new ArrayList<DailyUsage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DailyUsage _item_1;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        final long _tmpSeconds;
        _tmpSeconds = _cursor.getLong(_cursorIndexOfSeconds);
        _item_1 = new DailyUsage(_tmpId,_tmpDate,_tmpSeconds);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // This DAO needs no type converters.
    return Collections.emptyList();
  }
}
