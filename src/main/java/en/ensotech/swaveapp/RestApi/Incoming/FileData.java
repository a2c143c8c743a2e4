package en.ensotech.swaveapp.RestApi.Incoming;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

import com.google.gson.annotations.SerializedName;

/**
 * The file of a firmware version: the answer {"id", "url", "ts"} and a row of the files table,
 * where firmware_id names its firmware. The url is a path on the firmware host; ts changes when
 * the file's content does.
 */
@Entity(tableName = "files", primaryKeys = {"firmware_id", "id"})
public class FileData {
    //--------------------------------------
    // region Exposed fields
    //--------------------------------------

    @NonNull
    @ColumnInfo(name = "id")
    @SerializedName("id")
    private String mId;

    @NonNull
    @ColumnInfo(name = "firmware_id")
    private String mFirmwareId;

    @ColumnInfo(name = "url")
    @SerializedName("url")
    private String mUrl;

    @ColumnInfo(name = "ts")
    @SerializedName("ts")
    private long mTs;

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
    public String getFirmwareId() {
        return mFirmwareId;
    }

    public void setFirmwareId(@NonNull String firmwareId) {
        mFirmwareId = firmwareId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public long getTs() {
        return mTs;
    }

    public void setTs(long ts) {
        mTs = ts;
    }

    // endregion Public methods
}
