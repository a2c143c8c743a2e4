package en.ensotech.swaveapp.Room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import en.ensotech.swaveapp.RestApi.Incoming.DeviceTypeData;

@Dao
public interface DeviceTypeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insertAll(DeviceTypeData[] deviceTypes);

    @Query("DELETE FROM device_types")
    public void deleteAll();

    /**
     * Returns the device types of one device, an empty array when there are none. Their firmwares
     * are not filled.
     */
    @Query("SELECT * FROM device_types WHERE device_id = :deviceId")
    public DeviceTypeData[] getDeviceTypes(String deviceId);
}
