/*
 * Stores the temperature unit choice as an int in the app's default SharedPreferences and reads it
 * back.
 */
package en.ensotech.swaveapp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesManager {
    private static final String PREF_TEMPERATURE_UNITS = "TemperatureUnitsPreference";
    private SharedPreferences mSharedPreferences;

    public PreferencesManager() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SwaveApplication.getAppContext());
    }

    public void saveTemperatureUnits(int unitsType) {
        mSharedPreferences.edit().putInt(PREF_TEMPERATURE_UNITS, unitsType).apply();
    }

    public int getTemperatureUnits() {
        // Gives 0 when no choice has been saved.
        return mSharedPreferences.getInt(PREF_TEMPERATURE_UNITS, 0);
    }
}
