/*
 * Carries out the DeviceTypeDao operations on the device_types table through the RoomDatabase it
 * is given. insertAll binds each DeviceTypeData into one prepared INSERT OR REPLACE. deleteAll
 * reuses a shared DELETE statement. getDeviceTypes maps the query rows back into new
 * DeviceTypeData objects. Both write methods run inside a transaction on that database, and only
 * the four stored columns move in either direction.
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

import en.ensotech.swaveapp.RestApi.Incoming.DeviceTypeData;

@SuppressWarnings("unchecked")
public final class DeviceTypeDao_Impl implements DeviceTypeDao {
  /**
   * The same database backs the insertion adapter, the shared delete statement and the query, so
   * all three work on one database and its transactions.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DeviceTypeData> __insertionAdapterOfDeviceTypeData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DeviceTypeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Because of the REPLACE clause, a row equal on (device_id, id) to a stored one overwrites it,
    // while the same id under another device_id is a separate row. For example, inserting id "a"
    // for device "d1" and then for "d2" leaves two rows; inserting "a"/"d1" again with a new name
    // replaces the first.
    this.__insertionAdapterOfDeviceTypeData = new EntityInsertionAdapter<DeviceTypeData>(__db) {
      @Override
      public String createQuery() {
        // The 1→2 migration keys this table on (device_id, id). id and device_id are NOT NULL, so a
        // null in either makes the insert throw.
        return "INSERT OR REPLACE INTO `device_types` (`id`,`device_id`,`name`,`crypt_type`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceTypeData value) {
        // bindString does not take null, so each field picks bindNull or bindString. The indexes 1
        // to 4 follow the column order in the INSERT text.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getCryptType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCryptType());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM device_types";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final DeviceTypeData[] deviceTypes) {
    // Room's check that this blocking call is not made from within a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole array goes in one transaction, so if any row fails, none are kept.
      __insertionAdapterOfDeviceTypeData.insert(deviceTypes);
      // Reached only when every row went in. An empty array commits with nothing written.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction and handed back in the finally after
    // endTransaction, so a failed delete still returns it for the next call.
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
  public DeviceTypeData[] getDeviceTypes(final String deviceId) {
    final String _sql = "SELECT * FROM device_types WHERE device_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null deviceId binds SQL NULL, and device_id = NULL is never true, so such a call returns
    // an empty array.
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name, so the mapping holds whatever order SELECT *
      // yields; a missing column throws here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCryptType = CursorUtil.getColumnIndexOrThrow(_cursor, "crypt_type");
      // With no matches the method returns a zero-length array, never null. The firmwares are
      // not read here.
      final DeviceTypeData[] _result = new DeviceTypeData[_cursor.getCount()];
      // The array is sized from getCount before reading, and _index fills it in cursor order, so
      // every slot is set once the loop ends.
      int _index = 0;
      while(_cursor.moveToNext()) {
        final DeviceTypeData _item;
        _item = new DeviceTypeData();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpDeviceId;
        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        _item.setDeviceId(_tmpDeviceId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpCryptType;
        _tmpCryptType = _cursor.getString(_cursorIndexOfCryptType);
        _item.setCryptType(_tmpCryptType);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      // Gives the query object back to Room's pool; it must not be used after this.
      _statement.release();
    }
  }
}
