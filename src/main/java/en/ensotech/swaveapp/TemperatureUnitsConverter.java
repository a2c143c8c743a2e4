/*
 * Lets LoganSquare read and write the temperature units enum as a JSON string.
 */
package en.ensotech.swaveapp;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;

import en.ensotech.swaveapp.Managers.PreferencesManager;

public class TemperatureUnitsConverter extends StringBasedTypeConverter<PreferencesManager.TEMPERATURE_UNITS> {
    @Override
    public PreferencesManager.TEMPERATURE_UNITS getFromString(String string) {
        // Reading back succeeds only when the stored text equals a constant name, so toString
        // output must match one.
        return PreferencesManager.TEMPERATURE_UNITS.valueOf(string);
    }

    @Override
    public String convertToString(PreferencesManager.TEMPERATURE_UNITS object) {
        return object.toString();
    }
}
