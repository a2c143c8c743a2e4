/*
 * Declares the `statistics` table operations: an insert that replaces on conflict, a delete keyed
 * by `ts` and `type`, a row count, and a fetch of the single row with the smallest `ts`, which a
 * caller can then delete by its (ts, type) pair.
 */
package en.ensotech.swaveapp.Room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import en.ensotech.swaveapp.RestApi.Outgoing.StatisticsData;

@Dao
public interface StatisticsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insertStatistics(StatisticsData statisticsData);

    @Query("DELETE FROM statistics WHERE ts = :ts AND type = :type")
    public void deleteStatistics(long ts, String type);

    @Query("SELECT count(*) FROM statistics")
    public int getCount();

    @Query("SELECT * FROM statistics ORDER BY ts LIMIT 1")
    public StatisticsData getNextStatistics();
}
