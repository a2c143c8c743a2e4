package en.ensotech.swaveapp.RestApi.Outgoing;

import com.google.gson.annotations.SerializedName;

/**
 * Sign-in request body: {"login", "password"}. The login field may hold an e-mail address.
 */
public class SignInData {
    //--------------------------------------
    // region Exposed fields
    //--------------------------------------

    @SerializedName("login")
    private String mLogin;

    @SerializedName("password")
    private String mPassword;

    // endregion Exposed fields

    //--------------------------------------
    // region Public methods
    //--------------------------------------

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        mLogin = login;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    // endregion Public methods
}
