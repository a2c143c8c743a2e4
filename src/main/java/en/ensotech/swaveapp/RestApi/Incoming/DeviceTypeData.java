package en.ensotech.swaveapp.RestApi.Incoming;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;

import com.google.gson.annotations.SerializedName;

/**
 * A device type (bootloader, firmware or cleaner line of a device): the answer {"id", "name",
 * "crypt_type", "firmwares": [...]} and a row of the device_types table, where device_id names its
 * device. The firmwares are kept in their own table, so Room ignores the array.
 */
@Entity(tableName = "device_types", primaryKeys = {"device_id", "id"})
public class DeviceTypeData {
    //--------------------------------------
    // region Exposed fields
    //--------------------------------------

    @NonNull
    @ColumnInfo(name = "id")
    @SerializedName("id")
    private String mId;

    @NonNull
    @ColumnInfo(name = "device_id")
    private String mDeviceId;

    @ColumnInfo(name = "name")
    @SerializedName("name")
    private String mName;

    @ColumnInfo(name = "crypt_type")
    @SerializedName("crypt_type")
    private String mCryptType;

    @Ignore
    @SerializedName("firmwares")
    private FirmwareData[] mFirmwares;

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

    @NonNull
    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(@NonNull String deviceId) {
        mDeviceId = deviceId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getCryptType() {
        return mCryptType;
    }

    public void setCryptType(String cryptType) {
        mCryptType = cryptType;
    }

    public FirmwareData[] getFirmwares() {
        return mFirmwares;
    }

    public void setFirmwares(FirmwareData[] firmwares) {
        mFirmwares = firmwares;
    }

    // endregion Public methods
}
