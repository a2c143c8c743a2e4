/*
 * Carries the three sign-up fields to the server as a JSON body. Gson writes each private field
 * under its serialized key, so the setters must be called before the request body is built.
 */
package en.ensotech.swaveapp.RestApi.Outgoing;

import com.google.gson.annotations.SerializedName;

/**
 * Sign-up request body: {"login", "email", "password"}.
 */
public class SignUpData {
    //--------------------------------------
    // region Exposed fields
    //--------------------------------------

    @SerializedName("login")
    private String mLogin;

    @SerializedName("email")
    private String mEmail;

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

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * No getter exists for the password; Gson reads the field directly when the body is
     * serialised.
     */
    public void setPassword(String password) {
        mPassword = password;
    }

    // endregion Public methods
}
