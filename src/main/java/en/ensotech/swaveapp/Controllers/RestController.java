/*
 * Builds outgoing request objects from plain strings and posts them as RestRequestEvent subclasses
 * on the default EventBus, leaving the network call to subscribers. Each method creates a fresh
 * data object, fills it through setters and posts it, so no request state is kept between calls.
 * The instance is created on the first getInstance call and shared afterwards.
 */
package en.ensotech.swaveapp.Controllers;

import en.ensotech.swaveapp.BusEvents.RestRequestEvent;
import en.ensotech.swaveapp.RestApi.Outgoing.ConfirmRestorePasswordData;
import en.ensotech.swaveapp.RestApi.Outgoing.ConfirmSignUpData;
import en.ensotech.swaveapp.RestApi.Outgoing.RestorePasswordData;
import en.ensotech.swaveapp.RestApi.Outgoing.SignInData;
import en.ensotech.swaveapp.RestApi.Outgoing.SignUpData;
import en.ensotech.swaveapp.RestApi.Outgoing.StatisticsData;

import org.greenrobot.eventbus.EventBus;

public class RestController {
    private static RestController instance;

    public static RestController getInstance() {
        if (instance == null)
            instance = new RestController();
        return instance;
    }

    private RestController() {
    }

    /**
     * The email argument goes into the login field of SignInData; no separate email field is set
     * for sign-in.
     */
    public void signIn(String email, String password) {
        SignInData signInData = new SignInData();
        signInData.setLogin(email);
        signInData.setPassword(password);
        EventBus.getDefault().post(new RestRequestEvent.SignInEvent(signInData));
    }

    public void signUp(String login, String email, String password) {
        SignUpData data = new SignUpData();
        data.setLogin(login);
        data.setEmail(email);
        data.setPassword(password);
        EventBus.getDefault().post(new RestRequestEvent.SignUpEvent(data));
    }

    public void restorePassword(String email) {
        RestorePasswordData data = new RestorePasswordData();
        data.setEmail(email);
        EventBus.getDefault().post(new RestRequestEvent.RestorePasswordEvent(data));
    }

    public void confirmSignUp(String email, String code) {
        ConfirmSignUpData data = new ConfirmSignUpData();
        data.setEmail(email);
        data.setCode(code);
        EventBus.getDefault().post(new RestRequestEvent.ConfirmSignUpEvent(data));
    }

    public void confirmRestorePassword(String email, String code, String password) {
        ConfirmRestorePasswordData data = new ConfirmRestorePasswordData();
        data.setEmail(email);
        data.setCode(code);
        data.setPassword(password);
        EventBus.getDefault().post(new RestRequestEvent.ConfirmRestorePasswordEvent(data));
    }

    /**
     * Sign-out carries no payload, so the event is posted empty.
     */
    public void signOut() {
        EventBus.getDefault().post(new RestRequestEvent.SignOutEvent());
    }

    /**
     * Unlike the other methods, the caller supplies a ready StatisticsData, which is wrapped
     * without changes; StatisticsController posts the same data type inside a different event,
     * RegisterStatisticsEvent.
     */
    public void postStatistics(StatisticsData data) {
        EventBus.getDefault().post(new RestRequestEvent.PostStatisticsEvent(data));
    }
}
