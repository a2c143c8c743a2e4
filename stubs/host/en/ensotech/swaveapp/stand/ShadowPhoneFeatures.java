package en.ensotech.swaveapp.stand;

import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the phone's hardware, not part of the app: Robolectric's phone has neither
 * Bluetooth LE nor a USB host port, and the app checks both once, when it starts. This shadow of
 * the package manager reports both features, so the controller stand-in can be attached over
 * either. Use it with @Config(shadows = {ShadowPhoneFeatures.class, ...}); without it the app
 * sees a phone with neither.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowPhoneFeatures extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected boolean hasSystemFeature(String name) {
        return PackageManager.FEATURE_BLUETOOTH_LE.equals(name) || PackageManager.FEATURE_USB_HOST.equals(name)
                || super.hasSystemFeature(name);
    }
}
