package en.ensotech.swaveapp.RestApi.Outgoing;

import com.google.gson.annotations.SerializedName;

/**
 * Password restoring request body: {"email"}.
 */
public class RestorePasswordData {
    //--------------------------------------
    // region Exposed fields
    //--------------------------------------

    @SerializedName("email")
    private String mEmail;

    // endregion Exposed fields

    //--------------------------------------
    // region Public methods
    //--------------------------------------

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    // endregion Public methods
}
