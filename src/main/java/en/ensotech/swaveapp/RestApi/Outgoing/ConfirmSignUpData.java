package en.ensotech.swaveapp.RestApi.Outgoing;

import com.google.gson.annotations.SerializedName;

/**
 * Sign-up confirmation request body: {"email", "code"}, the code being the one the server sent.
 */
public class ConfirmSignUpData {
    //--------------------------------------
    // region Exposed fields
    //--------------------------------------

    @SerializedName("email")
    private String mEmail;

    @SerializedName("code")
    private String mCode;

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

    // endregion Public methods
}
