/*
 * Carries out the FileDao operations on the files table through the RoomDatabase it is given.
 * insert binds one FileData into a prepared INSERT OR REPLACE inside a transaction, and deleteAll
 * runs a shared DELETE statement that is acquired and released around each call. getFirmwareFile
 * reads at most one row back into a new FileData, or gives null.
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

import en.ensotech.swaveapp.RestApi.Incoming.FileData;

@SuppressWarnings("unchecked")
public final class FileDao_Impl implements FileDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FileData> __insertionAdapterOfFileData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // With REPLACE, a file equal on (firmware_id, id) to a stored one overwrites it. For example,
    // storing file "f1" for firmware "w1" twice with different urls leaves one row holding the
    // second url.
    this.__insertionAdapterOfFileData = new EntityInsertionAdapter<FileData>(__db) {
      @Override
      public String createQuery() {
        // The 1→2 migration keys this table on (firmware_id, id). id and firmware_id are NOT NULL,
        // so a null in either makes the insert throw.
        return "INSERT OR REPLACE INTO `files` (`id`,`firmware_id`,`url`,`ts`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileData value) {
        // bindString does not take null, so each text field picks bindNull or bindString. Indexes
        // 1 to 4 follow the column list of the INSERT.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getFirmwareId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFirmwareId());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUrl());
        }
        // ts goes in through bindLong with no null branch, matching the NOT NULL ts column.
        stmt.bindLong(4, value.getTs());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM files";
        return _query;
      }
    };
  }

  @Override
  public void insert(final FileData file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If this throws, setTransactionSuccessful is skipped and endTransaction drops the row.
      __insertionAdapterOfFileData.insert(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in the finally, so the shared statement comes
    // back even when the delete fails.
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
  public FileData getFirmwareFile(final String firmwareId) {
    // A firmware has one file; LIMIT 1 keeps the first row if there were more.
    final String _sql = "SELECT * FROM files WHERE firmware_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null firmwareId binds SQL NULL, and firmware_id = NULL matches nothing, so the method
    // returns null.
    if (firmwareId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, firmwareId);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is read directly and closed in the finally below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFirmwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware_id");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final FileData _result;
      // moveToFirst is false when no row matched, which leads to the null branch.
      if(_cursor.moveToFirst()) {
        _result = new FileData();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpFirmwareId;
        _tmpFirmwareId = _cursor.getString(_cursorIndexOfFirmwareId);
        _result.setFirmwareId(_tmpFirmwareId);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _result.setUrl(_tmpUrl);
        final long _tmpTs;
        // ts is NOT NULL in the table, so getLong needs no null check.
        _tmpTs = _cursor.getLong(_cursorIndexOfTs);
        _result.setTs(_tmpTs);
      } else {
        // No file for this firmware gives null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the pooled query object; it must not be used after this.
      _statement.release();
    }
  }
}
