/*
 * Carries out the three DeviceDao operations on the devices table of the given RoomDatabase. The
 * insertion adapter and the shared delete statement are built once in the constructor and reused
 * by each call. Writes run inside a transaction that is committed only if the statement returns
 * without throwing. The read runs one query and maps at most one row back to a DeviceData. Each
 * method first asserts that no suspending transaction is open.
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

import en.ensotech.swaveapp.RestApi.Incoming.DeviceData;

@SuppressWarnings("unchecked")
public final class DeviceDao_Impl implements DeviceDao {
  private final RoomDatabase __db;

  /**
   * Binds a DeviceData's five stored columns to the insert statement; the device types array has
   * no column and is not written.
   */
  private final EntityInsertionAdapter<DeviceData> __insertionAdapterOfDeviceData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceData = new EntityInsertionAdapter<DeviceData>(__db) {
      @Override
      public String createQuery() {
        // The table is keyed on id, so storing the same device again replaces the row.
        return "INSERT OR REPLACE INTO `devices` (`id`,`manufacturer_id`,`name`,`description`,`local_ts`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceData value) {
        // Each nullable text column binds SQL NULL when its getter returns null; local_ts is a
        // primitive long, so it always binds a number.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getManufacturerId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getManufacturerId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        stmt.bindLong(5, value.getLocalTs());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM devices";
        return _query;
      }
    };
  }

  @Override
  public void insert(final DeviceData device) {
    __db.assertNotSuspendingTransaction();
    // The transaction is marked successful only after the insert returns, so an exception skips
    // that step and endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeviceData.insert(device);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and handed back in the finally
    // block, so it is released even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public DeviceData getDevice() {
    // Only one catalogue device is stored at a time; LIMIT 1 keeps the first row. The device
    // types are not read here.
    final String _sql = "SELECT * FROM devices LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before any row is read; a missing column
      // throws instead of reading a wrong index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfManufacturerId = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLocalTs = CursorUtil.getColumnIndexOrThrow(_cursor, "local_ts");
      final DeviceData _result;
      // Only the first row is mapped; a NULL text column comes back as a null string.
      if(_cursor.moveToFirst()) {
        _result = new DeviceData();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpManufacturerId;
        _tmpManufacturerId = _cursor.getString(_cursorIndexOfManufacturerId);
        _result.setManufacturerId(_tmpManufacturerId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _result.setDescription(_tmpDescription);
        final long _tmpLocalTs;
        _tmpLocalTs = _cursor.getLong(_cursorIndexOfLocalTs);
        _result.setLocalTs(_tmpLocalTs);
      } else {
        // An empty table gives null, so callers must check for it.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are both released whether the mapping succeeds or throws.
      _cursor.close();
      _statement.release();
    }
  }
}
