/*
 * Answers whether the device has an active network connection and opens the project website in a
 * browser, using the application context so neither needs an Activity.
 */
package en.ensotech.swaveapp.Controllers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;

import en.ensotech.swaveapp.SwaveApplication;

public class WebController {
    private static WebController instance;

    public static WebController getInstance() {
        if (instance == null)
            instance = new WebController();
        return instance;
    }

    private WebController() {
    }

    public boolean checkInternetConnection() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) SwaveApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        // From API 23 the active network's capabilities are checked for a cellular, Wi-Fi or
        // Ethernet transport, and missing capabilities give false; older versions fall back to the
        // deprecated NetworkInfo connected flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(network);
            return capabilities != null && (
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        } else {
            return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();

        }
    }

    public void openSite(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example"));
        // The application context is not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SwaveApplication.getAppContext().startActivity(browserIntent);
    }
}
