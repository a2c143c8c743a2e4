package en.ensotech.swaveapp.RestApi.Incoming;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;

import com.google.gson.annotations.SerializedName;

/**
 * One version of a device type's firmware: the answer {"id", "name", "version", "file": {...}} and
 * a row of the firmwares table, where device_type_id names its device type. The file is kept in
 * its own table, so Room ignores it.
 */
@Entity(tableName = "firmwares", primaryKeys = {"device_type_id", "id"})
public class FirmwareData {
    //--------------------------------------
    // region Exposed fields
    //--------------------------------------

    @NonNull
    @ColumnInfo(name = "id")
    @SerializedName("id")
    private String mId;

    @NonNull
    @ColumnInfo(name = "device_type_id")
    private String mDeviceTypeId;

    @ColumnInfo(name = "name")
    @SerializedName("name")
    private String mName;

    /**
     * Compared with the controller's bootloader or firmware version.
     */
    @ColumnInfo(name = "version")
    @SerializedName("version")
    private int mVersion;

    @Ignore
    @SerializedName("file")
    private FileData mFile;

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
    public String getDeviceTypeId() {
        return mDeviceTypeId;
    }

    public void setDeviceTypeId(@NonNull String deviceTypeId) {
        mDeviceTypeId = deviceTypeId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    public FileData getFile() {
        return mFile;
    }

    public void setFile(FileData file) {
        mFile = file;
    }

    // endregion Public methods
}
