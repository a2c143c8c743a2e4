package en.ensotech.swaveapp.RestApi.Outgoing;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

import com.google.gson.annotations.SerializedName;

/**
 * Statistics message: the request body {"type", "iid", "device_id", "firmware_id", "firmware_sn",
 * "ts"} and a row of the statistics table, where it waits until the server has accepted it.
 */
@Entity(tableName = "statistics", primaryKeys = {"ts", "type"})
public class StatisticsData {
    //--------------------------------------
    // region Exposed fields
    //--------------------------------------

    @NonNull
    @ColumnInfo(name = "type")
    @SerializedName("type")
    private String mType;

    /**
     * Install id of this app copy.
     */
    @ColumnInfo(name = "iid")
    @SerializedName("iid")
    private String mIid;

    @ColumnInfo(name = "device_id")
    @SerializedName("device_id")
    private String mDeviceId;

    @ColumnInfo(name = "firmware_id")
    @SerializedName("firmware_id")
    private String mFirmwareId;

    @ColumnInfo(name = "firmware_sn")
    @SerializedName("firmware_sn")
    private String mFirmwareSn;

    /**
     * Time of the event, ms since the epoch.
     */
    @ColumnInfo(name = "ts")
    @SerializedName("ts")
    private long mTs;

    // endregion Exposed fields

    //--------------------------------------
    // region Public methods
    //--------------------------------------

    @NonNull
    public String getType() {
        return mType;
    }

    public void setType(@NonNull String type) {
        mType = type;
    }

    public String getIid() {
        return mIid;
    }

    public void setIid(String iid) {
        mIid = iid;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public String getFirmwareId() {
        return mFirmwareId;
    }

    public void setFirmwareId(String firmwareId) {
        mFirmwareId = firmwareId;
    }

    public String getFirmwareSn() {
        return mFirmwareSn;
    }

    public void setFirmwareSn(String firmwareSn) {
        mFirmwareSn = firmwareSn;
    }

    public long getTs() {
        return mTs;
    }

    public void setTs(long ts) {
        mTs = ts;
    }

    // endregion Public methods
}
