package en.ensotech.swaveapp.Room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import en.ensotech.swaveapp.RestApi.Incoming.DeviceData;

@Dao
public interface DeviceDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insert(DeviceData device);

    @Query("DELETE FROM devices")
    public void deleteAll();

    /**
     * Returns the stored device, or null when the table is empty. Its device types are not
     * filled.
     */
    @Query("SELECT * FROM devices LIMIT 1")
    public DeviceData getDevice();
}
