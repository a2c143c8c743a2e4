/*
 * Turns request events from the app's EventBus into blocking Retrofit calls against a REST server
 * and reports each outcome back on the bus as a sticky RestRequestEvent. The constructor builds
 * one IRest client, with a CookieInterceptor added to its OkHttp client, and only then subscribes
 * the instance, so the subscriber methods run on EventBus background delivery and block there for
 * each call. Each subscriber posts a success or intermediate event on a successful reply. It posts
 * an error event carrying the code parsed from the error body on a non-2xx reply, and an error
 * event with an empty code on I/O or JSON failures. Several handlers clear user or device data in
 * the Repository singleton first, while the two load methods are called directly and write fetched
 * data into it.
 */
package en.ensotech.swaveapp.Managers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import en.ensotech.swaveapp.BusEvents.RestRequestEvent;
import en.ensotech.swaveapp.Constants;
import en.ensotech.swaveapp.Repository;
import en.ensotech.swaveapp.RestApi.CookieInterceptor;
import en.ensotech.swaveapp.RestApi.IRest;
import en.ensotech.swaveapp.RestApi.Incoming.CodeExpiringTimeout;
import en.ensotech.swaveapp.RestApi.Incoming.DeviceData;
import en.ensotech.swaveapp.RestApi.Incoming.ErrorBody;
import en.ensotech.swaveapp.RestApi.Incoming.SearchResult;
import en.ensotech.swaveapp.RestApi.Incoming.UserData;
import en.ensotech.swaveapp.RestApi.Outgoing.ConfirmRestorePasswordData;
import en.ensotech.swaveapp.RestApi.Outgoing.ConfirmSignUpData;
import en.ensotech.swaveapp.RestApi.Outgoing.RestorePasswordData;
import en.ensotech.swaveapp.RestApi.Outgoing.SignInData;
import en.ensotech.swaveapp.RestApi.Outgoing.SignUpData;
import en.ensotech.swaveapp.RestApi.Outgoing.StatisticsData;

import java.io.IOException;
import java.io.InputStreamReader;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestManager {
    private static final String TAG = "RestManager";
    /**
     * Sent as the search query in loadDeviceData and also compared, exactly and case-sensitively,
     * against each result's name to pick the device.
     */
    private static final String REST_DEVICE_NAME = "STide";

    /**
     * Assigned once in the constructor before the instance subscribes; every request method shares
     * this one Retrofit proxy, and its calls run synchronously on whatever thread calls execute().
     */
    private IRest mRest;

    public RestManager() {
        // The Retrofit client is built here, before any request can arrive. The system property
        // Constants.PROPERTY_SERVER_URL points it at another server (tests, the start command).
        String serverUrl = System.getProperty(Constants.PROPERTY_SERVER_URL, "https://server.example");
        Log.d(TAG, String.format("Instantiating connection with server %s...", serverUrl));

        // Every call made through mRest goes through this single client and its interceptor, so
        // all requests of this instance share it.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new CookieInterceptor()).build();

        // Retrofit rejects a base URL it cannot parse, and one with a path must end in '/', so a
        // bad system property throws here before the instance is ever registered.
        mRest = new Retrofit.Builder()
                .baseUrl(serverUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(IRest.class);

        Log.d(TAG, String.format("Connection with server %s instantiated", serverUrl));

        // Registering last means no event can reach a handler while mRest is still null. Each
        // further RestManager registers another subscriber, so two live instances would both send
        // every request.
        EventBus.getDefault().register(this);
    }

    /**
     * BACKGROUND delivery moves events posted from the main thread onto EventBus's single
     * background thread, where they are handled one at a time; events posted from another thread
     * run on that posting thread. Either way the blocking execute() below stays off the main
     * thread for events posted from UI code.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSignUpEvent(RestRequestEvent.SignUpEvent event) {
        SignUpData signUpData = event.getData();
        Log.d(TAG, String.format("Received request to create account: email %s," +
                        " user name %s", signUpData.getEmail(), signUpData.getLogin()));

        try {
            // execute() blocks until the reply arrives; a non-2xx status does not throw but
            // returns a Response whose isSuccessful() is false.
            Response<CodeExpiringTimeout> response = mRest.signUp(signUpData).execute();
            CodeExpiringTimeout timeout = response.body();
            // A 2xx with no body, such as a 204, leaves timeout null and falls to the else branch;
            // there errorBody() is null, so listeners get an error with an empty code.
            if(response.isSuccessful() && timeout != null) {
                Log.d(TAG, String.format("Account for user %s reserved",
                        signUpData.getEmail()));

                // Posted sticky, so a screen that registers after the reply still receives it;
                // EventBus keeps only the latest sticky event of each class, so a later
                // RestIntermediateEvent replaces this one.
                EventBus.getDefault().postSticky(new RestRequestEvent.RestIntermediateEvent(
                        RestRequestEvent.REQUEST_TYPE.SIGN_UP, timeout.getTimeout()));
            } else {
                // Only a non-2xx reply has an error body. It is parsed as JSON into ErrorBody, and
                // its code is passed on to listeners; the message is only logged. An empty body
                // gives no code, and one that is not JSON ends in the catch below.
                if(response.errorBody() != null) {
                    InputStreamReader chars = new InputStreamReader(response.errorBody().byteStream());
                    ErrorBody error = new Gson().fromJson(chars, ErrorBody.class);
                    if(error == null) error = new ErrorBody();

                    // String.valueOf turns a missing message into the text "null", so the log
                    // reads "...: null" instead of throwing on toLowerCase().
                    Log.w(TAG, String.format("Can't reserve account for user %s: %s",
                            signUpData.getEmail(), String.valueOf(error.getMessage()).toLowerCase()));

                    EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                            RestRequestEvent.REQUEST_TYPE.SIGN_UP, error.getCode()));
                } else {
                    Log.w(TAG, String.format("Can't reserve account for user %s: unknown " +
                            "server error", signUpData.getEmail()));

                    // With no error body the code is an empty string, the same code listeners get
                    // for a network failure below.
                    EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                            RestRequestEvent.REQUEST_TYPE.SIGN_UP, ""));
                }
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            // Because EventBus keeps one sticky event per class, this replaces any earlier sticky
            // RestErrorEvent whatever its request type; listeners tell them apart by REQUEST_TYPE.
            EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                    RestRequestEvent.REQUEST_TYPE.SIGN_UP, ""));
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onConfirmSignUpEvent(RestRequestEvent.ConfirmSignUpEvent event) {
        ConfirmSignUpData confirmSignUpData = event.getData();
        Log.d(TAG, String.format("Received request to activate account: email %s",
                confirmSignUpData.getEmail()));

        // Device data is cleared before the request and stays cleared whether activation succeeds
        // or fails; loadDeviceData is the only method here that fills it again.
        Repository.getInstance().setDeviceData(null);
        try {
            // Second step of sign-up; the reply body is not read, only the status decides the
            // outcome.
            Response<ResponseBody> response = mRest.confirmSignUp(confirmSignUpData).execute();
            if(response.isSuccessful()) {
                Log.d(TAG, String.format("Account for user %s activated",
                        confirmSignUpData.getEmail()));

                // Reported with the same SIGN_UP type as the reservation step, so the event class
                // (RestSuccessEvent rather than RestIntermediateEvent) is what tells the two steps
                // apart.
                EventBus.getDefault().postSticky(new RestRequestEvent.RestSuccessEvent(
                        RestRequestEvent.REQUEST_TYPE.SIGN_UP));
            } else {
                if(response.errorBody() != null) {
                    InputStreamReader chars = new InputStreamReader(response.errorBody().byteStream());
                    ErrorBody error = new Gson().fromJson(chars, ErrorBody.class);
                    if(error == null) error = new ErrorBody();

                    Log.w(TAG, String.format("Can't activate account for user %s: %s",
                            confirmSignUpData.getEmail(), String.valueOf(error.getMessage()).toLowerCase()));

                    // As in the reservation step, only the parsed code is forwarded; the message
                    // goes to the log alone.
                    EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                            RestRequestEvent.REQUEST_TYPE.SIGN_UP, error.getCode()));
                } else {
                    Log.w(TAG, String.format("Can't activate account for user %s: unknown " +
                            "server error", confirmSignUpData.getEmail()));

                    EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                            RestRequestEvent.REQUEST_TYPE.SIGN_UP, ""));
                }
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                    RestRequestEvent.REQUEST_TYPE.SIGN_UP, ""));
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onRestorePasswordEvent(RestRequestEvent.RestorePasswordEvent event) {
        RestorePasswordData restorePasswordData = event.getData();
        Log.d(TAG, String.format("Received request to restore password: user %s",
                restorePasswordData.getEmail()));

        try {
            // First step of the password reset: like sign-up, a 2xx reply must carry a
            // CodeExpiringTimeout, whose value is forwarded in an intermediate event, and the
            // confirmation handler below finishes the flow.
            Response<CodeExpiringTimeout> response = mRest.restorePassword(restorePasswordData).execute();
            CodeExpiringTimeout timeout = response.body();
            if(response.isSuccessful() && timeout != null) {
                Log.d(TAG, String.format("Restoring password for user %s accepted",
                        restorePasswordData.getEmail()));

                EventBus.getDefault().postSticky(new RestRequestEvent.RestIntermediateEvent(
                        RestRequestEvent.REQUEST_TYPE.RESTORE_PASSWORD, timeout.getTimeout()));
            } else {
                if(response.errorBody() != null) {
                    InputStreamReader chars = new InputStreamReader(response.errorBody().byteStream());
                    ErrorBody error = new Gson().fromJson(chars, ErrorBody.class);
                    if(error == null) error = new ErrorBody();

                    Log.w(TAG, String.format("Can't restore password for user %s: %s",
                            restorePasswordData.getEmail(), String.valueOf(error.getMessage()).toLowerCase()));

                    EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                            RestRequestEvent.REQUEST_TYPE.RESTORE_PASSWORD, error.getCode()));
                } else {
                    Log.w(TAG, String.format("Can't restore password for user %s: unknown " +
                            "server error", restorePasswordData.getEmail()));

                    EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                            RestRequestEvent.REQUEST_TYPE.RESTORE_PASSWORD, ""));
                }
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                    RestRequestEvent.REQUEST_TYPE.RESTORE_PASSWORD, ""));
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onConfirmRestorePasswordEvent(RestRequestEvent.ConfirmRestorePasswordEvent event) {
        ConfirmRestorePasswordData confirmRestorePasswordData = event.getData();
        Log.d(TAG, String.format("Received confirmation to restore password: user %s",
                confirmRestorePasswordData.getEmail()));

        // As with sign-up confirmation, device data is dropped before the request, independent of
        // its result.
        Repository.getInstance().setDeviceData(null);
        try {
            // Only the status is checked; a 2xx with any body or none counts as confirmed.
            Response<ResponseBody> response = mRest.confirmRestorePassword(confirmRestorePasswordData).execute();
            if(response.isSuccessful()) {
                Log.d(TAG, String.format("Restoring password for user %s confirmed",
                        confirmRestorePasswordData.getEmail()));

                // Shares the RESTORE_PASSWORD type with the first step; the success event class
                // marks the reset as finished.
                EventBus.getDefault().postSticky(new RestRequestEvent.RestSuccessEvent(
                        RestRequestEvent.REQUEST_TYPE.RESTORE_PASSWORD));
            } else {
                if(response.errorBody() != null) {
                    InputStreamReader chars = new InputStreamReader(response.errorBody().byteStream());
                    ErrorBody error = new Gson().fromJson(chars, ErrorBody.class);
                    if(error == null) error = new ErrorBody();

                    Log.w(TAG, String.format("Can't confirm restoring password for user %s: %s",
                            confirmRestorePasswordData.getEmail(), String.valueOf(error.getMessage()).toLowerCase()));

                    EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                            RestRequestEvent.REQUEST_TYPE.RESTORE_PASSWORD, error.getCode()));
                } else {
                    Log.w(TAG, String.format("Can't confirm restoring password for user %s: " +
                            "unknown server error", confirmRestorePasswordData.getEmail()));

                    EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                            RestRequestEvent.REQUEST_TYPE.RESTORE_PASSWORD, ""));
                }
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                    RestRequestEvent.REQUEST_TYPE.RESTORE_PASSWORD, ""));
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSignInEvent(RestRequestEvent.SignInEvent event) {
        SignInData signInData = event.getData();
        Log.d(TAG, String.format("Received request to sign in: user %s", signInData.getLogin()));

        // Signing in clears only device data; stored user data is left as it is here.
        Repository.getInstance().setDeviceData(null);
        try {
            // The reply body is not read; success is decided by the HTTP status alone.
            Response<ResponseBody> response = mRest.signIn(signInData).execute();
            if(response.isSuccessful()) {
                Log.d(TAG, String.format("User %s signed in", signInData.getLogin()));

                EventBus.getDefault().postSticky(new RestRequestEvent.RestSuccessEvent(
                        RestRequestEvent.REQUEST_TYPE.SIGN_IN));
            } else {
                if(response.errorBody() != null) {
                    InputStreamReader chars = new InputStreamReader(response.errorBody().byteStream());
                    ErrorBody error = new Gson().fromJson(chars, ErrorBody.class);
                    if(error == null) error = new ErrorBody();

                    Log.w(TAG, String.format("Can't sign in user %s: %s ",
                            signInData.getLogin(), String.valueOf(error.getMessage()).toLowerCase()));

                    EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                            RestRequestEvent.REQUEST_TYPE.SIGN_IN, error.getCode()));
                } else {
                    Log.w(TAG, String.format("Can't sign in user %s: unknown server" +
                            " error", signInData.getLogin()));

                    EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                            RestRequestEvent.REQUEST_TYPE.SIGN_IN, ""));
                }
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            EventBus.getDefault().postSticky(
                    new RestRequestEvent.RestErrorEvent(RestRequestEvent.REQUEST_TYPE.SIGN_IN, ""));
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSignOutEvent(RestRequestEvent.SignOutEvent event) {
        Log.d(TAG, "Received request to sign out current user");

        // Both repository entries are cleared before the request, so the app is signed out locally
        // even when the server call fails or throws.
        Repository.getInstance().setUserData(null);
        Repository.getInstance().setDeviceData(null);
        try {
            // The sign-out call sends no request data.
            Response<ResponseBody> response = mRest.signOut().execute();
            if(response.isSuccessful()) {
                Log.d(TAG, "Current user signed out");

                EventBus.getDefault().postSticky(new RestRequestEvent.RestSuccessEvent(
                        RestRequestEvent.REQUEST_TYPE.SIGN_OUT));
            } else {
                if(response.errorBody() != null) {
                    InputStreamReader chars = new InputStreamReader(response.errorBody().byteStream());
                    ErrorBody error = new Gson().fromJson(chars, ErrorBody.class);
                    if(error == null) error = new ErrorBody();

                    Log.w(TAG, String.format("Can't sign out current user: %s",
                            String.valueOf(error.getMessage()).toLowerCase()));

                    EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                            RestRequestEvent.REQUEST_TYPE.SIGN_OUT, error.getCode()));
                } else {
                    Log.w(TAG, "Can't sign out current user: unknown server error");

                    EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                            RestRequestEvent.REQUEST_TYPE.SIGN_OUT, ""));
                }
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                    RestRequestEvent.REQUEST_TYPE.SIGN_OUT, ""));
        }
    }

    /**
     * Not an event subscriber: the blocking call runs on the caller's thread, so it must not be
     * called on the Android main thread. Success writes to the Repository without posting any
     * event; only failures are posted, under LOAD_USER_DATA.
     */
    public void loadUserData() {
        Log.d(TAG, "Received request to load current user data");
        try {
            Response<UserData> response = mRest.getUserData().execute();
            UserData userData = response.body();
            if(response.isSuccessful() && userData != null) {
                Log.d(TAG, "Current user data loaded");
                Repository.getInstance().setUserData(userData);
            } else {
                // The server no longer knows the session, so the stored user is signed out too.
                if(response.code() == 401) Repository.getInstance().setUserData(null);
                // Other failures, such as a 403 or 500, keep the stored user and only post the
                // error.
                if(response.errorBody() != null) {
                    InputStreamReader chars = new InputStreamReader(response.errorBody().byteStream());
                    ErrorBody error = new Gson().fromJson(chars, ErrorBody.class);
                    if(error == null) error = new ErrorBody();

                    Log.w(TAG, String.format("Can't load current user data: %s",
                            String.valueOf(error.getMessage()).toLowerCase()));

                    EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                            RestRequestEvent.REQUEST_TYPE.LOAD_USER_DATA, error.getCode()));
                } else {
                    Log.w(TAG, "Can't load current user data: unknown server error");

                    EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                            RestRequestEvent.REQUEST_TYPE.LOAD_USER_DATA, ""));
                }
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                    RestRequestEvent.REQUEST_TYPE.LOAD_USER_DATA, ""));
        }
    }

    /**
     * Finds the device in two calls: a search by REST_DEVICE_NAME, then a fetch by the id of the
     * first result whose name matches exactly. It runs on the caller's thread, and failures are
     * only logged: no event is posted.
     */
    public void loadDeviceData() {
        Log.d(TAG, String.format("Received request to load device %s data", REST_DEVICE_NAME));

        try {
            // The search returns an array, so several results may come back; only an exact name
            // match is used.
            Response<SearchResult[]> response = mRest.searchDevice(REST_DEVICE_NAME).execute();
            SearchResult[] searchResults = response.body();
            if(response.isSuccessful() && searchResults != null) {
                // Stays null both when no result matches and when retrieveDeviceData fails, so
                // both cases end in the not-found log below.
                DeviceData deviceData = null;
                // An empty array skips the loop and ends as not found; a result with a null name
                // simply fails equals().
                for(SearchResult result : searchResults) {
                    if(REST_DEVICE_NAME.equals(result.getName())) {
                        Log.d(TAG, String.format("Device %s found", REST_DEVICE_NAME));
                        deviceData = retrieveDeviceData(result.getId(), REST_DEVICE_NAME);
                        // Stops at the first match, so later results with the same name are never
                        // fetched.
                        break;
                    }
                }

                // Only a loaded device overwrites the repository; a failed lookup does not clear
                // earlier device data.
                if(deviceData != null) {
                    Repository.getInstance().setDeviceData(deviceData);
                } else {
                    Log.w(TAG, String.format("Device %s not found", REST_DEVICE_NAME));
                }
            } else {
                if (response.errorBody() != null) {
                    InputStreamReader chars = new InputStreamReader(response.errorBody().byteStream());
                    ErrorBody error = new Gson().fromJson(chars, ErrorBody.class);
                    if(error == null) error = new ErrorBody();

                    Log.w(TAG, String.format("Searching for device %s failed, error: %s",
                            REST_DEVICE_NAME, String.valueOf(error.getMessage()).toLowerCase()));
                } else {
                    Log.w(TAG, String.format("Searching for device %s failed, unknown server" +
                            " error", REST_DEVICE_NAME));
                }
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one device by id for loadDeviceData and returns it. It returns null for a non-2xx
     * reply, a 2xx without a body, a network error or an unreadable error body, and only logs
     * those cases. deviceName appears only in log text.
     */
    private DeviceData retrieveDeviceData(String deviceId, String deviceName) {
        try {
            Response<DeviceData> response = mRest.getDeviceData(deviceId).execute();
            DeviceData deviceData = response.body();
            if(response.isSuccessful() && deviceData != null) {
                Log.d(TAG, String.format("Device %s data loaded", deviceName));
                return deviceData;
            } else {
                if(response.errorBody() != null) {
                    InputStreamReader chars = new InputStreamReader(response.errorBody().byteStream());
                    ErrorBody error = new Gson().fromJson(chars, ErrorBody.class);
                    if(error == null) error = new ErrorBody();

                    Log.w(TAG, String.format("Loading device %s data failed, error: %s",
                            deviceName, String.valueOf(error.getMessage()).toLowerCase()));
                } else {
                    Log.w(TAG, String.format("Loading device %s data failed, unknown server" +
                            " error", deviceName));
                }
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPostStatisticsEvent(RestRequestEvent.PostStatisticsEvent event) {
        StatisticsData statistics = event.getData();
        Log.d(TAG, String.format("Received request to send statistics data: type %s",
                statistics.getType()));

        try {
            // Only the status matters; a 2xx counts as sent whether or not the reply has a body.
            Response<ResponseBody> response = mRest.sendStatistics(statistics).execute();
            if(response.isSuccessful()) {
                Log.d(TAG, "Statistics data sent");

                EventBus.getDefault().postSticky(new RestRequestEvent.RestSuccessEvent(
                        RestRequestEvent.REQUEST_TYPE.POST_STATISTICS));
            } else {
                // Failures are reported like the other requests under POST_STATISTICS; the
                // statistics are not kept or sent again by this code.
                if(response.errorBody() != null) {
                    InputStreamReader chars = new InputStreamReader(response.errorBody().byteStream());
                    ErrorBody error = new Gson().fromJson(chars, ErrorBody.class);
                    if(error == null) error = new ErrorBody();

                    Log.w(TAG, String.format("Sending statistics data failed, error: %s",
                            String.valueOf(error.getMessage()).toLowerCase()));

                    EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                            RestRequestEvent.REQUEST_TYPE.POST_STATISTICS, error.getCode()));
                } else {
                    Log.w(TAG, "Sending statistics data failed, unknown server error");

                    EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                            RestRequestEvent.REQUEST_TYPE.POST_STATISTICS, ""));
                }
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            EventBus.getDefault().postSticky(new RestRequestEvent.RestErrorEvent(
                    RestRequestEvent.REQUEST_TYPE.POST_STATISTICS, ""));
        }
    }
}
