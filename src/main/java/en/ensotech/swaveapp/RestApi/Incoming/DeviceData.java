package en.ensotech.swaveapp.RestApi.Incoming;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

/**
 * A device of the server's catalogue: the answer {"id", "manufacturer_id", "name", "description",
 * "device_types": [...]} and a row of the devices table. The device types are kept in their own
 * table, so Room ignores the array.
 */
@Entity(tableName = "devices")
public class DeviceData {
    //--------------------------------------
    // region Exposed fields
    //--------------------------------------

    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "id")
    @SerializedName("id")
    private String mId;

    @ColumnInfo(name = "manufacturer_id")
    @SerializedName("manufacturer_id")
    private String mManufacturerId;

    @ColumnInfo(name = "name")
    @SerializedName("name")
    private String mName;

    @ColumnInfo(name = "description")
    @SerializedName("description")
    private String mDescription;

    /**
     * Time the row was stored, ms since the epoch; not part of the answer.
     */
    @ColumnInfo(name = "local_ts")
    private long mLocalTs;

    @Ignore
    @SerializedName("device_types")
    private DeviceTypeData[] mDeviceTypes;

    // endregion Exposed fields

    //--------------------------------------
    // region Public methods
    //--------------------------------------

    @NonNull
    public String getId() {
        return mId;
    }

    public void setId(@NonNull String id) {
        mId = id;
    }

    public String getManufacturerId() {
        return mManufacturerId;
    }

    public void setManufacturerId(String manufacturerId) {
        mManufacturerId = manufacturerId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public long getLocalTs() {
        return mLocalTs;
    }

    public void setLocalTs(long localTs) {
        mLocalTs = localTs;
    }

    public DeviceTypeData[] getDeviceTypes() {
        return mDeviceTypes;
    }

    public void setDeviceTypes(DeviceTypeData[] deviceTypes) {
        mDeviceTypes = deviceTypes;
    }

    // endregion Public methods
}
