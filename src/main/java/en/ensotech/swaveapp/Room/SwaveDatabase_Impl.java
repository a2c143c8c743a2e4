/*
 * Defines the SQLite schema of six tables (users, devices, device_types, firmwares, files,
 * statistics) for a new file and checks an existing file against that same schema on open.
 * createOpenHelper hands Room a callback: createAllTables runs for a new file, migrations followed
 * by onValidateSchema run for an older one, and onOpen runs on every open. The invalidation
 * tracker and clearAllTables name the same six tables, so a table added in one place must be added
 * in all of them. Each DAO getter builds its implementation around this instance, so every DAO
 * shares its connection and transactions.
 */
package en.ensotech.swaveapp.Room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class SwaveDatabase_Impl extends SwaveDatabase {
  // Each DAO is created on first use and then reused; volatile plus the synchronized block in
  // the getters below makes that safe across threads.
  private volatile UserDao _userDao;

  private volatile DeviceDao _deviceDao;

  private volatile DeviceTypeDao _deviceTypeDao;

  private volatile FirmwareDao _firmwareDao;

  private volatile FileDao _fileDao;

  private volatile StatisticsDao _statisticsDao;

  /**
   * No file is opened here. The returned helper opens it on the first request for a database, and
   * that is when the callbacks below run.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The two strings at the end of the RoomOpenHelper are the identity hash and the legacy hash
    // that room-compiler 2.3.0 computes for these six entities, so a file written by a
    // processor-generated build opens here too. Any schema change needs new hashes and a new
    // version.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs for a new database file only. The tables match what MIGRATION_1_2 builds, so a
        // migrated database and a new one pass the same onValidateSchema checks.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` TEXT NOT NULL, `login` TEXT, `email` TEXT, `local_ts` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // In the composite keys the parent id comes first. For example, device_types' PRIMARY
        // KEY(device_id, id) gives device_id key position 1 and id position 2, which is what
        // onValidateSchema expects.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `devices` (`id` TEXT NOT NULL, `manufacturer_id` TEXT, `name` TEXT, `description` TEXT, `local_ts` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `device_types` (`id` TEXT NOT NULL, `device_id` TEXT NOT NULL, `name` TEXT, `crypt_type` TEXT, PRIMARY KEY(`device_id`, `id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `firmwares` (`id` TEXT NOT NULL, `device_type_id` TEXT NOT NULL, `name` TEXT, `version` INTEGER NOT NULL, PRIMARY KEY(`device_type_id`, `id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `files` (`id` TEXT NOT NULL, `firmware_id` TEXT NOT NULL, `url` TEXT, `ts` INTEGER NOT NULL, PRIMARY KEY(`firmware_id`, `id`))");
        // statistics is keyed on (ts, type), so two rows with the same ts and type cannot both be
        // stored.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `statistics` (`type` TEXT NOT NULL, `iid` TEXT, `device_id` TEXT, `firmware_id` TEXT, `firmware_sn` TEXT, `ts` INTEGER NOT NULL, PRIMARY KEY(`ts`, `type`))");
        // Room keeps the schema's identity hash here and compares it on every open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id keeps a single row, which INSERT OR REPLACE overwrites rather than adding
        // another.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4cc10b1cfdaf0a17ea3fac4d58a338a3')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used only by a destructive migration, which the builder does not enable.
        _db.execSQL("DROP TABLE IF EXISTS `users`");
        // Each statement uses IF EXISTS, so a table that is already missing does not stop the rest
        // from being dropped.
        _db.execSQL("DROP TABLE IF EXISTS `devices`");
        _db.execSQL("DROP TABLE IF EXISTS `device_types`");
        _db.execSQL("DROP TABLE IF EXISTS `firmwares`");
        _db.execSQL("DROP TABLE IF EXISTS `files`");
        _db.execSQL("DROP TABLE IF EXISTS `statistics`");
        // mCallbacks may be null when none were registered. Callbacks hear of the drop only after
        // all six tables are gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables for a new file and forwards to the registered callbacks in list
      // order.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first so that the invalidation tracker and the callbacks that follow
        // see the opened database.
        mDatabase = _db;
        // Prepares the invalidation tracker on this connection before any callback can write
        // through it.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing extra is done after migrating; schema validation follows.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Runs after the migrations: each table as found in the file must equal the entity's
        // columns (type affinity, NOT NULL, primary key position), else Room throws.
        final HashMap<String, TableInfo.Column> _columnsUsers = new HashMap<String, TableInfo.Column>(4);
        // The arguments are name, type affinity, NOT NULL, key position (0 means not in the key)
        // and default. Here "id" is TEXT, NOT NULL and the only key column.
        _columnsUsers.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsers.put("login", new TableInfo.Column("login", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsers.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsers.put("local_ts", new TableInfo.Column("local_ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets state that the table is expected to have no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysUsers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUsers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUsers = new TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers);
        final TableInfo _existingUsers = TableInfo.read(_db, "users");
        // The first mismatching table returns at once, so later tables are not compared. The
        // message names the table, its entity class, and the expected and found layouts.
        if (! _infoUsers.equals(_existingUsers)) {
          return new RoomOpenHelper.ValidationResult(false, "users(en.ensotech.swaveapp.RestApi.Incoming.UserData).\n"
                  + " Expected:\n" + _infoUsers + "\n"
                  + " Found:\n" + _existingUsers);
        }
        final HashMap<String, TableInfo.Column> _columnsDevices = new HashMap<String, TableInfo.Column>(5);
        _columnsDevices.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevices.put("manufacturer_id", new TableInfo.Column("manufacturer_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevices.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevices.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDevices.put("local_ts", new TableInfo.Column("local_ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDevices = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDevices = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDevices = new TableInfo("devices", _columnsDevices, _foreignKeysDevices, _indicesDevices);
        final TableInfo _existingDevices = TableInfo.read(_db, "devices");
        if (! _infoDevices.equals(_existingDevices)) {
          return new RoomOpenHelper.ValidationResult(false, "devices(en.ensotech.swaveapp.RestApi.Incoming.DeviceData).\n"
                  + " Expected:\n" + _infoDevices + "\n"
                  + " Found:\n" + _existingDevices);
        }
        final HashMap<String, TableInfo.Column> _columnsDeviceTypes = new HashMap<String, TableInfo.Column>(4);
        // id has key position 2 and device_id has key position 1, matching PRIMARY KEY(device_id,
        // id) in createAllTables.
        _columnsDeviceTypes.put("id", new TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceTypes.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceTypes.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceTypes.put("crypt_type", new TableInfo.Column("crypt_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceTypes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceTypes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceTypes = new TableInfo("device_types", _columnsDeviceTypes, _foreignKeysDeviceTypes, _indicesDeviceTypes);
        final TableInfo _existingDeviceTypes = TableInfo.read(_db, "device_types");
        if (! _infoDeviceTypes.equals(_existingDeviceTypes)) {
          return new RoomOpenHelper.ValidationResult(false, "device_types(en.ensotech.swaveapp.RestApi.Incoming.DeviceTypeData).\n"
                  + " Expected:\n" + _infoDeviceTypes + "\n"
                  + " Found:\n" + _existingDeviceTypes);
        }
        final HashMap<String, TableInfo.Column> _columnsFirmwares = new HashMap<String, TableInfo.Column>(4);
        // Same two-column key layout: device_type_id first, id second.
        _columnsFirmwares.put("id", new TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFirmwares.put("device_type_id", new TableInfo.Column("device_type_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFirmwares.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFirmwares.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFirmwares = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFirmwares = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFirmwares = new TableInfo("firmwares", _columnsFirmwares, _foreignKeysFirmwares, _indicesFirmwares);
        final TableInfo _existingFirmwares = TableInfo.read(_db, "firmwares");
        if (! _infoFirmwares.equals(_existingFirmwares)) {
          return new RoomOpenHelper.ValidationResult(false, "firmwares(en.ensotech.swaveapp.RestApi.Incoming.FirmwareData).\n"
                  + " Expected:\n" + _infoFirmwares + "\n"
                  + " Found:\n" + _existingFirmwares);
        }
        final HashMap<String, TableInfo.Column> _columnsFiles = new HashMap<String, TableInfo.Column>(4);
        // firmware_id is key position 1 and id is position 2, as in PRIMARY KEY(firmware_id, id).
        _columnsFiles.put("id", new TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFiles.put("firmware_id", new TableInfo.Column("firmware_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFiles.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFiles.put("ts", new TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFiles = new TableInfo("files", _columnsFiles, _foreignKeysFiles, _indicesFiles);
        final TableInfo _existingFiles = TableInfo.read(_db, "files");
        if (! _infoFiles.equals(_existingFiles)) {
          return new RoomOpenHelper.ValidationResult(false, "files(en.ensotech.swaveapp.RestApi.Incoming.FileData).\n"
                  + " Expected:\n" + _infoFiles + "\n"
                  + " Found:\n" + _existingFiles);
        }
        final HashMap<String, TableInfo.Column> _columnsStatistics = new HashMap<String, TableInfo.Column>(6);
        // Here type is position 2 and ts (below) is position 1, following PRIMARY KEY(ts, type);
        // the other four text columns may be null.
        _columnsStatistics.put("type", new TableInfo.Column("type", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStatistics.put("iid", new TableInfo.Column("iid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStatistics.put("device_id", new TableInfo.Column("device_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStatistics.put("firmware_id", new TableInfo.Column("firmware_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStatistics.put("firmware_sn", new TableInfo.Column("firmware_sn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStatistics.put("ts", new TableInfo.Column("ts", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStatistics = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStatistics = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStatistics = new TableInfo("statistics", _columnsStatistics, _foreignKeysStatistics, _indicesStatistics);
        final TableInfo _existingStatistics = TableInfo.read(_db, "statistics");
        if (! _infoStatistics.equals(_existingStatistics)) {
          return new RoomOpenHelper.ValidationResult(false, "statistics(en.ensotech.swaveapp.RestApi.Outgoing.StatisticsData).\n"
                  + " Expected:\n" + _infoStatistics + "\n"
                  + " Found:\n" + _existingStatistics);
        }
        // Reached only when all six tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "4cc10b1cfdaf0a17ea3fac4d58a338a3", "c4b2b57e9df774ce572c53367aa86db3");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration builds the helper around this callback and the configured
    // database name.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The tracker watches exactly these six tables; a table left off this list would not notify
    // observers of writes to it. The empty maps mean there are no shadow tables and no views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "users","devices","device_types","firmwares","files","statistics");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All six deletes share one transaction, so either every table is emptied or, on failure,
      // none are.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `users`");
      _db.execSQL("DELETE FROM `devices`");
      _db.execSQL("DELETE FROM `device_types`");
      _db.execSQL("DELETE FROM `firmwares`");
      _db.execSQL("DELETE FROM `files`");
      _db.execSQL("DELETE FROM `statistics`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full checkpoint writes the log back into the main file before VACUUM; the cursor is
      // closed at once because its rows are not needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If the caller had its own transaction open,
      // endTransaction only closed the nested one, so the vacuum is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // No DAO uses a @TypeConverter, so every list is empty.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each DAO is listed with an empty list, which declares that it needs no type converters.
    _typeConvertersMap.put(UserDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(DeviceDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(DeviceTypeDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(FirmwareDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(FileDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(StatisticsDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public UserDao userDao() {
    // The fast path reads the volatile field without locking. The second null check inside the
    // lock makes two threads that race on the first call end up with one UserDao_Impl.
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  @Override
  public DeviceDao deviceDao() {
    // Same lazy, once-only creation; the DeviceDao_Impl keeps this database to run its statements.
    if (_deviceDao != null) {
      return _deviceDao;
    } else {
      synchronized(this) {
        if(_deviceDao == null) {
          _deviceDao = new DeviceDao_Impl(this);
        }
        return _deviceDao;
      }
    }
  }

  @Override
  public DeviceTypeDao deviceTypeDao() {
    // The DeviceTypeDao_Impl built here writes through this instance's beginTransaction and
    // endTransaction, so its inserts join any transaction the caller opened on this database.
    if (_deviceTypeDao != null) {
      return _deviceTypeDao;
    } else {
      synchronized(this) {
        if(_deviceTypeDao == null) {
          _deviceTypeDao = new DeviceTypeDao_Impl(this);
        }
        return _deviceTypeDao;
      }
    }
  }

  @Override
  public FirmwareDao firmwareDao() {
    // Same once-only creation for the firmware DAO.
    if (_firmwareDao != null) {
      return _firmwareDao;
    } else {
      synchronized(this) {
        if(_firmwareDao == null) {
          _firmwareDao = new FirmwareDao_Impl(this);
        }
        return _firmwareDao;
      }
    }
  }

  @Override
  public FileDao fileDao() {
    // Returns the one FileDao_Impl for this database and builds it on first use.
    if (_fileDao != null) {
      return _fileDao;
    } else {
      synchronized(this) {
        if(_fileDao == null) {
          _fileDao = new FileDao_Impl(this);
        }
        return _fileDao;
      }
    }
  }

  @Override
  public StatisticsDao statisticsDao() {
    // The last DAO getter follows the same pattern; every instance it builds is shared by all
    // threads after the first call.
    if (_statisticsDao != null) {
      return _statisticsDao;
    } else {
      synchronized(this) {
        if(_statisticsDao == null) {
          _statisticsDao = new StatisticsDao_Impl(this);
        }
        return _statisticsDao;
      }
    }
  }
}
