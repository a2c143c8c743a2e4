/*
 * Implements the statistics queries over the Room database passed to the constructor. The insert
 * adapter and the delete-by-(ts, type) statement are built once in the constructor and reused.
 * Both writes run inside their own begin/setSuccessful/end transaction. `getCount` and
 * `getNextStatistics` run one-off queries whose cursor and pooled statement are released in
 * `finally`. Every method first asserts that it is not inside a suspending transaction.
 */
package en.ensotech.swaveapp.Room;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import en.ensotech.swaveapp.RestApi.Outgoing.StatisticsData;

@SuppressWarnings("unchecked")
public final class StatisticsDao_Impl implements StatisticsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<StatisticsData> __insertionAdapterOfStatisticsData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteStatistics;

  public StatisticsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStatisticsData = new EntityInsertionAdapter<StatisticsData>(__db) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE, a new row whose key matches an existing one replaces it;
        // placeholders 1 to 6 must match the bind indexes below, with `ts` last.
        return "INSERT OR REPLACE INTO `statistics` (`type`,`iid`,`device_id`,`firmware_id`,`firmware_sn`,`ts`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StatisticsData value) {
        // Each nullable string field binds SQL NULL when it is null; `ts` is a primitive `long`,
        // so it always binds a value.
        if (value.getType() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getType());
        }
        if (value.getIid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getIid());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDeviceId());
        }
        if (value.getFirmwareId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFirmwareId());
        }
        if (value.getFirmwareSn() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFirmwareSn());
        }
        stmt.bindLong(6, value.getTs());
      }
    };
    this.__preparedStmtOfDeleteStatistics = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM statistics WHERE ts = ? AND type = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertStatistics(final StatisticsData statisticsData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfStatisticsData.insert(statisticsData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteStatistics(final long ts, final String type) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction starts: `ts` goes to placeholder
    // 1 and `type` to placeholder 2, matching the WHERE clause order.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStatistics.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, ts);
    _argIndex = 2;
    // A null type binds NULL, and `type = NULL` matches no row, so nothing is deleted.
    if (type == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, type);
    }
    __db.beginTransaction();
    try {
      // The count of deleted rows that `executeUpdateDelete` returns is discarded, so deleting a
      // row that is absent is silent.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after `endTransaction` in `finally`, so it goes back to the
      // holder even when the delete throws.
      __preparedStmtOfDeleteStatistics.release(_stmt);
    }
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT count(*) FROM statistics";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // `count(*)` yields one row; if the cursor still has no first row, the method returns 0
      // rather than throwing.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public StatisticsData getNextStatistics() {
    // Ascending `ts` with LIMIT 1 selects the oldest entry; SQL leaves open which row comes back
    // when several share the smallest `ts`.
    final String _sql = "SELECT * FROM statistics ORDER BY ts LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are resolved by name, so a schema without any of these six columns throws here
      // before any row is read.
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfIid = CursorUtil.getColumnIndexOrThrow(_cursor, "iid");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfFirmwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware_id");
      final int _cursorIndexOfFirmwareSn = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware_sn");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final StatisticsData _result;
      // An empty table yields null instead of an object, so callers must check for null before
      // using the result.
      if(_cursor.moveToFirst()) {
        _result = new StatisticsData();
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmpIid;
        _tmpIid = _cursor.getString(_cursorIndexOfIid);
        _result.setIid(_tmpIid);
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        _result.setDeviceId(_tmpDeviceId);
        final String _tmpFirmwareId;
        _tmpFirmwareId = _cursor.getString(_cursorIndexOfFirmwareId);
        _result.setFirmwareId(_tmpFirmwareId);
        final String _tmpFirmwareSn;
        _tmpFirmwareSn = _cursor.getString(_cursorIndexOfFirmwareSn);
        _result.setFirmwareSn(_tmpFirmwareSn);
        final long _tmpTs;
        _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        _result.setTs(_tmpTs);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
