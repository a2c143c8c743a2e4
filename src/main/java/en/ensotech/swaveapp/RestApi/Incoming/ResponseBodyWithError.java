package en.ensotech.swaveapp.RestApi.Incoming;

import com.google.gson.annotations.SerializedName;

/**
 * Incoming data, which simply has error field
 */
public class ResponseBodyWithError {
    //--------------------------------------
    // region Exposed fields
    //--------------------------------------

    @SerializedName("error")
    private String mError;

    // endregion Exposed fields

    //--------------------------------------
    // region Public methods
    //--------------------------------------

    public String getError() {
        // Null when the response has no "error" key, since Gson leaves absent fields at their
        // default value.
        return mError;
    }

    // endregion Public methods
}
