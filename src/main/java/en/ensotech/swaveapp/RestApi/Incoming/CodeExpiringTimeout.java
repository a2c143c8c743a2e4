package en.ensotech.swaveapp.RestApi.Incoming;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to a sign-up or password restoring request: {"timeout": seconds the sent code stays valid}.
 */
public class CodeExpiringTimeout {
    //--------------------------------------
    // region Exposed fields
    //--------------------------------------

    @SerializedName("timeout")
    private int mTimeout;

    // endregion Exposed fields

    //--------------------------------------
    // region Public methods
    //--------------------------------------

    public int getTimeout() {
        return mTimeout;
    }

    // endregion Public methods
}
