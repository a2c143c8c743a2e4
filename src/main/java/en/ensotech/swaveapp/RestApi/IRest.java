/*
 * Retrofit service interface for the platform REST endpoints; each method returns a Call that must
 * be executed or enqueued before a request is sent. The path constants also serve as match keys
 * for CookieInterceptor. That interceptor stores the session cookie from the sign-in and
 * confirmation responses and clears it when the sign-out URL is requested, so editing a path
 * changes session handling as well.
 */
package en.ensotech.swaveapp.RestApi;

import en.ensotech.swaveapp.RestApi.Incoming.CodeExpiringTimeout;
import en.ensotech.swaveapp.RestApi.Incoming.DeviceData;
import en.ensotech.swaveapp.RestApi.Incoming.SearchResult;
import en.ensotech.swaveapp.RestApi.Incoming.UserData;
import en.ensotech.swaveapp.RestApi.Outgoing.ConfirmRestorePasswordData;
import en.ensotech.swaveapp.RestApi.Outgoing.ConfirmSignUpData;
import en.ensotech.swaveapp.RestApi.Outgoing.RestorePasswordData;
import en.ensotech.swaveapp.RestApi.Outgoing.SignInData;
import en.ensotech.swaveapp.RestApi.Outgoing.SignUpData;
import en.ensotech.swaveapp.RestApi.Outgoing.StatisticsData;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IRest {
    /**
     * These paths are matched with String.contains on the full URL, so each must not occur inside
     * an unrelated URL.
     */
    String PATH_SIGNING_IN = "/api/v3/platform/users/login";
    String PATH_SIGN_UP_CONFIRMATION = "/api/v3/platform/users/register/confirm";
    String PATH_RESTORE_PASSWORD_CONFIRMATION = "/api/v3/platform/users/restore/confirm";
    String PATH_SIGNING_OUT = "/api/v3/platform/users/logout";
    String PATH_SIGNING_UP = "/api/v3/platform/users/register";
    String PATH_RESTORING_PASSWORD = "/api/v3/platform/users/restore";
    String PATH_GETTING_USER_DATA = "/api/v3/platform/users/current";
    String PATH_SENDING_STATISTICS = "/api/v3/platform/statistics";
    String PATH_SEARCHING = "/api/v3/platform/devices/search/{query}";
    String PATH_GETTING_DEVICE_DATA = "/api/v3/platform/devices/{device_id}";

    @POST(PATH_SIGNING_IN)
    Call<ResponseBody> signIn(@Body SignInData data);

    @POST(PATH_SIGN_UP_CONFIRMATION)
    Call<ResponseBody> confirmSignUp(@Body ConfirmSignUpData data);

    @POST(PATH_RESTORE_PASSWORD_CONFIRMATION)
    Call<ResponseBody> confirmRestorePassword(@Body ConfirmRestorePasswordData data);

    /**
     * Sends no body and returns the raw ResponseBody; the interceptor clears the stored cookie
     * before this request is sent.
     */
    @POST(PATH_SIGNING_OUT)
    Call<ResponseBody> signOut();

    @POST(PATH_SIGNING_UP)
    Call<CodeExpiringTimeout> signUp(@Body SignUpData data);

    @POST(PATH_RESTORING_PASSWORD)
    Call<CodeExpiringTimeout> restorePassword(@Body RestorePasswordData data);

    @GET(PATH_GETTING_USER_DATA)
    Call<UserData> getUserData();

    @POST(PATH_SENDING_STATISTICS)
    Call<ResponseBody> sendStatistics(@Body StatisticsData data);

    @GET(PATH_SEARCHING)
    Call<SearchResult[]> searchDevice(@Path("query") String query);

    @GET(PATH_GETTING_DEVICE_DATA)
    Call<DeviceData> getDeviceData(@Path("device_id") String deviceId);
}
