package en.ensotech.swaveapp.RestApi.Outgoing;

import com.google.gson.annotations.SerializedName;

/**
 * Password restoring confirmation request body: {"email", "code", "password"}, the password being
 * the new one.
 */
public class ConfirmRestorePasswordData {
    //--------------------------------------
    // region Exposed fields
    //--------------------------------------

    @SerializedName("email")
    private String mEmail;

    @SerializedName("code")
    private String mCode;

    @SerializedName("password")
    private String mPassword;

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

    public void setCode(String code) {
        mCode = code;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    // endregion Public methods
}
