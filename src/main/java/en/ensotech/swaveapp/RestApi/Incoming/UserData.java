package en.ensotech.swaveapp.RestApi.Incoming;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user: the answer {"id", "login", "email"} and the one row of the users table.
 */
@Entity(tableName = "users")
public class UserData {
    //--------------------------------------
    // region Exposed fields
    //--------------------------------------

    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "id")
    @SerializedName("id")
    private String mId;

    @ColumnInfo(name = "login")
    @SerializedName("login")
    private String mLogin;

    @ColumnInfo(name = "email")
    @SerializedName("email")
    private String mEmail;

    /**
     * Time the row was stored, ms since the epoch; not part of the answer.
     */
    @ColumnInfo(name = "local_ts")
    private long mLocalTs;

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

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        mLogin = login;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public long getLocalTs() {
        return mLocalTs;
    }

    public void setLocalTs(long localTs) {
        mLocalTs = localTs;
    }

    // endregion Public methods
}
