/*
 * Defines the messages of a REST exchange. Request events each wrap one outgoing data object
 * (sign-in, sign-up, password restore, sign-up confirmation, restore confirmation, statistics),
 * and SignOutEvent carries nothing. Progress and outcome are reported through
 * RestIntermediateEvent, RestSuccessEvent and RestErrorEvent, which identify the request by
 * REQUEST_TYPE rather than by holding the request itself.
 */
package en.ensotech.swaveapp.BusEvents;

import en.ensotech.swaveapp.RestApi.Outgoing.ConfirmRestorePasswordData;
import en.ensotech.swaveapp.RestApi.Outgoing.ConfirmSignUpData;
import en.ensotech.swaveapp.RestApi.Outgoing.RestorePasswordData;
import en.ensotech.swaveapp.RestApi.Outgoing.SignInData;
import en.ensotech.swaveapp.RestApi.Outgoing.SignUpData;
import en.ensotech.swaveapp.RestApi.Outgoing.StatisticsData;

public class RestRequestEvent {
    /**
     * Key that ties the intermediate, success and error events to a kind of request, so one
     * receiver can tell which pending call an outcome belongs to.
     */
    public enum REQUEST_TYPE {
        SIGN_IN,
        SIGN_UP,
        SIGN_OUT,
        RESTORE_PASSWORD,
        LOAD_USER_DATA,
        POST_STATISTICS
    }

    public static class SignInEvent {
        private SignInData mData;
        public SignInEvent(SignInData data){ mData = data; }
        public SignInData getData(){ return mData; }
    }

    public static class SignUpEvent {
        private SignUpData mData;
        public SignUpEvent(SignUpData data){ mData = data; }
        public SignUpData getData(){ return mData; }
    }

    public static class RestorePasswordEvent {
        private RestorePasswordData mData;
        public RestorePasswordEvent(RestorePasswordData data){ mData = data; }
        public RestorePasswordData getData(){ return mData; }
    }

    public static class ConfirmSignUpEvent {
        private ConfirmSignUpData mData;
        public ConfirmSignUpEvent(ConfirmSignUpData data){ mData = data; }
        public ConfirmSignUpData getData(){ return mData; }
    }

    public static class ConfirmRestorePasswordEvent {
        private ConfirmRestorePasswordData mData;
        public ConfirmRestorePasswordEvent(ConfirmRestorePasswordData data){ mData = data; }
        public ConfirmRestorePasswordData getData(){ return mData; }
    }

    public static class SignOutEvent {}

    /**
     * Same shape as RegisterStatisticsEvent: holds one StatisticsData reference and returns it as
     * given.
     */
    public static class PostStatisticsEvent {
        private StatisticsData mData;
        public PostStatisticsEvent(StatisticsData data) { mData = data; }
        public StatisticsData getData() { return mData; }
    }

    public static class RestIntermediateEvent {
        private REQUEST_TYPE mRequestType;
        /**
         * Timeout value passed through unchanged; its unit is set by the code that creates the
         * event.
         */
        private int mTimeout;

        public RestIntermediateEvent(REQUEST_TYPE requestType, int timeout){
            mRequestType = requestType;
            mTimeout = timeout;
        }

        public REQUEST_TYPE getRequestType() { return mRequestType; }

        public int getTimeout() { return  mTimeout; }

    }


    public static class RestSuccessEvent {
        private REQUEST_TYPE mRequestType;

        public RestSuccessEvent(REQUEST_TYPE requestType){
            mRequestType = requestType;
        }

        public REQUEST_TYPE getRequestType() { return mRequestType; }

    }

    public static class RestErrorEvent {

        private final REQUEST_TYPE mRequestType;
        /**
         * Error code kept as a string and not parsed here; it may be null if the creator passes
         * none.
         */
        private final String mErrorCode;

        public RestErrorEvent(REQUEST_TYPE type, String errorCode){
            mRequestType = type;
            mErrorCode = errorCode;
        }

        public REQUEST_TYPE getRequestType(){ return mRequestType; }
        public String getErrorCode(){ return mErrorCode; }
    }
}
