/*
 * OkHttp interceptor that adds platform, app-version and OS-version headers plus the stored
 * session cookie to every request, then inspects the response for a new session cookie. A request
 * passes through prepareRequest, then chain.proceed, then parseResponse. The cookie in Repository
 * is the shared state: sign-in and the two confirmation endpoints write it, and sign-out clears
 * it. URLs are matched by substring against the IRest path constants.
 */
package en.ensotech.swaveapp.RestApi;

import en.ensotech.swaveapp.Formatter;
import en.ensotech.swaveapp.Repository;
import en.ensotech.swaveapp.SwaveApplication;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CookieInterceptor implements Interceptor {
    private final static String SWAVE_COOKIE_NAME = "prod.sproto.v3.sid";
    private final static String PLATFORM_TYPE = "android:stide";

    @Override
    public Response intercept(Chain chain) throws IOException {
        return parseResponse(chain.proceed(prepareRequest(chain.request())));
    }

    private Request prepareRequest(Request request) {
        String appVersionStr = Formatter.appVersionString(SwaveApplication.getAppContext());

        Request newRequest = request.newBuilder()
                .addHeader("platform-type", PLATFORM_TYPE)
                .addHeader("platform-version", appVersionStr)
                .addHeader("os-version", Formatter.osVersionString())
                .build();

        String cookie = Repository.getInstance().getCookie();

        // With no stored cookie, the request goes out without a Cookie header and the sign-out
        // clearing below is skipped.
        if ( cookie == null ) {
            return newRequest;
        }

        newRequest = newRequest.newBuilder()
                             .addHeader("Cookie", cookie)
                             .build();

        // The clear happens after the header is attached, so the logout request still carries the
        // old session while later requests do not.
        if (newRequest.url().toString().contains(IRest.PATH_SIGNING_OUT)) {
            // If we are signing out we have to reset the stored cookie
            Repository.getInstance().setCookie(null);
        }

        return newRequest;
    }

    private Response parseResponse(Response response) {
        String url = response.request().url().toString();

        // This runs for any status code; only these URLs may replace the stored cookie.
        if (url.contains(IRest.PATH_SIGNING_IN)              ||
            url.contains(IRest.PATH_SIGN_UP_CONFIRMATION)    ||
            url.contains(IRest.PATH_RESTORE_PASSWORD_CONFIRMATION)) {
            for (String setCookieHeader : response.headers("Set-Cookie")) {
                if (setCookieHeader.contains(SWAVE_COOKIE_NAME)) {
                    // Keeps the name=value part before the first ';', if any, and drops the
                    // attributes; if several headers match, the last one wins.
                    int attributesIndex = setCookieHeader.indexOf(';');
                    String cookie = attributesIndex < 0 ? setCookieHeader : setCookieHeader.substring(0, attributesIndex);

                    Repository.getInstance().setCookie(cookie);
                }
            }
        }

        return response;
    }
}
