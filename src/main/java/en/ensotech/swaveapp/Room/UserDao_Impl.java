/*
 * Implements UserDao on Room's database handle for the single users table. insert binds a UserData
 * into a prepared INSERT OR REPLACE, deleteAll runs one shared DELETE statement, and getUser maps
 * the first row of a SELECT into a new UserData. Each write runs inside its own transaction. Each
 * method first checks that it is not called from within a suspending transaction.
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

import en.ensotech.swaveapp.RestApi.Incoming.UserData;

@SuppressWarnings("unchecked")
public final class UserDao_Impl implements UserDao {
  private final RoomDatabase __db;

  /**
   * Compiles the insert once per DAO and binds each entity's fields into it; insert uses it only
   * inside a transaction.
   */
  private final EntityInsertionAdapter<UserData> __insertionAdapterOfUserData;

  /**
   * A single DELETE statement reused across calls, so deleteAll must acquire and release it around
   * each use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserData = new EntityInsertionAdapter<UserData>(__db) {
      @Override
      public String createQuery() {
        // The table is keyed on id, so storing the same user again replaces the row.
        return "INSERT OR REPLACE INTO `users` (`id`,`login`,`email`,`local_ts`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserData value) {
        // Positions 1 to 4 follow the column order in createQuery, and a null string is bound as
        // SQL NULL rather than passed to bindString.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getLogin() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLogin());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEmail());
        }
        // id is NOT NULL in the table, so a null id makes the insert throw.
        stmt.bindLong(4, value.getLocalTs());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM users";
        return _query;
      }
    };
  }

  @Override
  public void insert(final UserData user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserData.insert(user);
      // Marks the transaction for commit; if insert throws, this step is skipped and
      // endTransaction rolls the row back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally, after endTransaction, so the
    // statement returns to its shared slot even when the delete throws.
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
  public UserData getUser() {
    // The table holds at most the one signed-in user; LIMIT 1 keeps the first row.
    final String _sql = "SELECT * FROM users LIMIT 1";
    // A pooled query object with zero bind arguments, which must go back to the pool through
    // release.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name, so a table lacking one of these columns throws here
      // instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "login");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfLocalTs = CursorUtil.getColumnIndexOrThrow(_cursor, "local_ts");
      final UserData _result;
      // Only the first row is mapped; any further rows are ignored.
      if(_cursor.moveToFirst()) {
        _result = new UserData();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpLogin;
        _tmpLogin = _cursor.getString(_cursorIndexOfLogin);
        _result.setLogin(_tmpLogin);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _result.setEmail(_tmpEmail);
        final long _tmpLocalTs;
        _tmpLocalTs = _cursor.getLong(_cursorIndexOfLocalTs);
        _result.setLocalTs(_tmpLocalTs);
      } else {
        // An empty table gives null, so callers must check for it.
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally frees both on every path, including
      // a throw from the mapping above.
      _cursor.close();
      _statement.release();
    }
  }
}
