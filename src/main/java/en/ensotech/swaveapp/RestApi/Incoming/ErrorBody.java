package en.ensotech.swaveapp.RestApi.Incoming;

import com.google.gson.annotations.SerializedName;

/**
 * Body of every non-2xx answer: {"code", "message"}.
 */
public class ErrorBody {
    //--------------------------------------
    // region Exposed fields
    //--------------------------------------

    @SerializedName("code")
    private String mCode;

    @SerializedName("message")
    private String mMessage;

    // endregion Exposed fields

    //--------------------------------------
    // region Public methods
    //--------------------------------------

    public String getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    // endregion Public methods
}
