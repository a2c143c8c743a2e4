package en.ensotech.swaveapp.Room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import en.ensotech.swaveapp.RestApi.Incoming.UserData;

@Dao
public interface UserDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insert(UserData user);

    @Query("DELETE FROM users")
    public void deleteAll();

    /**
     * Returns the stored user, or null when the table is empty.
     */
    @Query("SELECT * FROM users LIMIT 1")
    public UserData getUser();
}
