package en.ensotech.swaveapp.RestApi.Incoming;

import com.google.gson.annotations.SerializedName;

/**
 * One item of the device search answer: {"id", "name"}.
 */
public class SearchResult {
    //--------------------------------------
    // region Exposed fields
    //--------------------------------------

    @SerializedName("id")
    private String mId;

    @SerializedName("name")
    private String mName;

    // endregion Exposed fields

    //--------------------------------------
    // region Public methods
    //--------------------------------------

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    // endregion Public methods
}
