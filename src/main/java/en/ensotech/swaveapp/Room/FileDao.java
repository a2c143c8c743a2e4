package en.ensotech.swaveapp.Room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import en.ensotech.swaveapp.RestApi.Incoming.FileData;

@Dao
public interface FileDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insert(FileData file);

    @Query("DELETE FROM files")
    public void deleteAll();

    /**
     * Returns the file of one firmware, or null when it has none.
     */
    @Query("SELECT * FROM files WHERE firmware_id = :firmwareId LIMIT 1")
    public FileData getFirmwareFile(String firmwareId);
}
