package en.ensotech.swaveapp.RestApi.Incoming;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills mInstallId from the "iid" key; it stays null when that key is absent.
 */
public class InstallData {
    //--------------------------------------
    // region Exposed fields
    //--------------------------------------

    @SerializedName("iid")
    private String mInstallId;

    // endregion Exposed fields

    //--------------------------------------
    // region Public methods
    //--------------------------------------

    public String getInstallId() {
        return mInstallId;
    }

    // endregion Public methods
}
