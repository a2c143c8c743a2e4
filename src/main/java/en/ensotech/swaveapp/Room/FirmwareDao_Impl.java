/*
 * Stores and reads firmware rows in the `firmwares` table through the Room database passed to the
 * constructor. The constructor builds one reusable insert adapter and one shared delete statement,
 * and later calls reuse them. `insert`, `insertAll` and `deleteAll` each wrap their write in a
 * begin/setSuccessful/end transaction, so an exception rolls the write back.
 * `getDeviceTypeFirmwares` runs a one-off bound query and turns each cursor row into a new
 * `FirmwareData`. Every method first asserts that it is not running inside a suspending
 * transaction.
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

import en.ensotech.swaveapp.RestApi.Incoming.FirmwareData;

@SuppressWarnings("unchecked")
public final class FirmwareDao_Impl implements FirmwareDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FirmwareData> __insertionAdapterOfFirmwareData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Both statement holders are built once here and reused by every call on this instance.
   */
  public FirmwareDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFirmwareData = new EntityInsertionAdapter<FirmwareData>(__db) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE, a row whose key matches an existing row overwrites it instead of
        // failing; placeholders 1 to 4 must stay in step with the bind indexes below.
        return "INSERT OR REPLACE INTO `firmwares` (`id`,`device_type_id`,`name`,`version`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FirmwareData value) {
        // Nullable string fields are bound with `bindNull` instead of `bindString`; `version` is a
        // primitive, so it needs no null check.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getDeviceTypeId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceTypeId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getVersion());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM firmwares";
        return _query;
      }
    };
  }

  @Override
  public void insert(final FirmwareData firmware) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The single-object overload runs the insert once; the transaction commits only if
      // `setTransactionSuccessful` is reached, so an exception leaves the table unchanged.
      __insertionAdapterOfFirmwareData.insert(firmware);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final FirmwareData[] firmwares) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The array overload inserts every element inside this one transaction, so an exception
      // partway through also rolls back the rows already inserted.
      __insertionAdapterOfFirmwareData.insert(firmwares);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in `finally` after
    // `endTransaction`, so it is always returned to the holder even when the delete throws.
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
  public FirmwareData[] getDeviceTypeFirmwares(final String _deviceTypeId) {
    final String _sql = "SELECT * FROM firmwares WHERE device_type_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, and `device_type_id = NULL` is never true in SQL, so that call returns
    // an empty array.
    if (_deviceTypeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _deviceTypeId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop, so the mapping does not
      // depend on the table's column order; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeviceTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      // The array is sized from the cursor's row count and filled in cursor order; with three
      // matching rows it has length 3 and is filled at indexes 0, 1 and 2.
      final FirmwareData[] _result = new FirmwareData[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final FirmwareData _item;
        _item = new FirmwareData();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpDeviceTypeId;
        _tmpDeviceTypeId = _cursor.getString(_cursorIndexOfDeviceTypeId);
        _item.setDeviceTypeId(_tmpDeviceTypeId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _item.setVersion(_tmpVersion);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
