/*
 * Declares the Room database over six entity tables at schema version 4, exposes one DAO per
 * table, and defines the migrations for steps 1→2, 2→3 and 3→4. Migration 1→2 rebuilds five
 * existing tables and creates `files`. Migration 2→3 changes nothing. Migration 3→4 empties every
 * table except `users`.
 */
package en.ensotech.swaveapp.Room;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import en.ensotech.swaveapp.RestApi.Incoming.DeviceData;
import en.ensotech.swaveapp.RestApi.Incoming.DeviceTypeData;
import en.ensotech.swaveapp.RestApi.Incoming.FileData;
import en.ensotech.swaveapp.RestApi.Incoming.FirmwareData;
import en.ensotech.swaveapp.RestApi.Incoming.UserData;
import en.ensotech.swaveapp.RestApi.Outgoing.StatisticsData;

/**
 * `exportSchema = false` stops Room from writing the schema to a file; raising `version` requires
 * a migration step from the previous number.
 */
@Database(entities = {UserData.class, DeviceData.class, DeviceTypeData.class, FirmwareData.class,
        FileData.class, StatisticsData.class}, version = 4, exportSchema = false)
public abstract class SwaveDatabase extends RoomDatabase {

    // Room supplies these accessors, such as returning a `FirmwareDao_Impl` for `firmwareDao`.
    public abstract UserDao userDao();
    public abstract DeviceDao deviceDao();
    public abstract DeviceTypeDao deviceTypeDao();
    public abstract FirmwareDao firmwareDao();
    public abstract FileDao fileDao();
    public abstract StatisticsDao statisticsDao();


    // Each table is rebuilt by create, copy, drop and rename, because SQLite's ALTER TABLE cannot
    // change primary keys or NOT NULL constraints in place.
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE new_users (id TEXT NOT NULL, login TEXT, email TEXT, local_ts INTEGER NOT NULL, PRIMARY KEY(id))");
            // The old `name` column is copied into the new `login` column.
            database.execSQL("INSERT INTO new_users (id, login, email, local_ts) SELECT id, name, email, local_ts FROM users");
            database.execSQL("DROP TABLE users");
            database.execSQL("ALTER TABLE new_users RENAME TO users");

            database.execSQL("CREATE TABLE new_devices (id TEXT NOT NULL, manufacturer_id TEXT, name TEXT, description TEXT, local_ts INTEGER NOT NULL, PRIMARY KEY(id))");
            database.execSQL("INSERT INTO new_devices (id, manufacturer_id, name, description, local_ts) SELECT id, manufacturer_id, name, description, local_ts FROM devices");
            database.execSQL("DROP TABLE devices");
            database.execSQL("ALTER TABLE new_devices RENAME TO devices");

            // The composite key (device_id, id) allows the same id under different devices; old
            // rows that repeat a pair would make this INSERT fail and abort the migration.
            database.execSQL("CREATE TABLE new_device_types (id TEXT NOT NULL, device_id TEXT NOT NULL, name TEXT, crypt_type TEXT, PRIMARY KEY(device_id, id))");
            database.execSQL("INSERT INTO new_device_types (id, device_id, name, crypt_type) SELECT id, device_id, name, crypt_type FROM device_types");
            database.execSQL("DROP TABLE device_types");
            database.execSQL("ALTER TABLE new_device_types RENAME TO device_types");

            database.execSQL("CREATE TABLE new_firmwares (id TEXT NOT NULL, device_type_id TEXT NOT NULL, name TEXT, version INTEGER NOT NULL, PRIMARY KEY(device_type_id, id))");
            database.execSQL("INSERT INTO new_firmwares (id, device_type_id, name, version) SELECT id, device_type_id, name, version FROM firmwares");
            database.execSQL("DROP TABLE firmwares");
            database.execSQL("ALTER TABLE new_firmwares RENAME TO firmwares");

            // `files` has no earlier table, so it starts empty.
            database.execSQL("CREATE TABLE files (id TEXT NOT NULL, firmware_id TEXT NOT NULL, url TEXT, ts INTEGER NOT NULL, PRIMARY KEY(firmware_id, id))");
            // Rebuild statistics with the new firmware_sn column and a (ts, type) key
            database.execSQL("CREATE TABLE new_statistics (type TEXT NOT NULL, iid TEXT, device_id TEXT, firmware_id TEXT, firmware_sn TEXT, ts INTEGER NOT NULL, PRIMARY KEY(ts, type))");
            // The old `install_id` column feeds `iid`, and `firmware_sn` stays NULL for copied
            // rows; old rows sharing a (ts, type) pair would violate the new key.
            database.execSQL("INSERT INTO new_statistics (type, iid, device_id, firmware_id, ts) SELECT type, install_id, device_id, firmware_id, ts FROM statistics");
            database.execSQL("DROP TABLE statistics");
            database.execSQL("ALTER TABLE new_statistics RENAME TO statistics");

        }
    };

    // The step runs no SQL, but it still has to exist so that Room has a path from version 2 to
    // version 3.
    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // No schema changes
        }
    };

    // Only rows are deleted and the schema stays the same; `users` is not cleared, so its rows
    // survive the upgrade.
    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            //Remove all data
            database.execSQL("DELETE FROM devices");
            database.execSQL("DELETE FROM device_types");
            database.execSQL("DELETE FROM firmwares");
            database.execSQL("DELETE FROM files");
            database.execSQL("DELETE FROM statistics");
        }
    };
}
