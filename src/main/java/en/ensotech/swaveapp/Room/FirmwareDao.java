package en.ensotech.swaveapp.Room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import en.ensotech.swaveapp.RestApi.Incoming.FirmwareData;

@Dao
public interface FirmwareDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insert(FirmwareData firmware);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insertAll(FirmwareData[] firmwares);

    @Query("DELETE FROM firmwares")
    public void deleteAll();

    /**
     * Returns the firmwares of one device type, an empty array when there are none. Their files
     * are not filled.
     */
    @Query("SELECT * FROM firmwares WHERE device_type_id = :deviceTypeId")
    public FirmwareData[] getDeviceTypeFirmwares(String deviceTypeId);
}
