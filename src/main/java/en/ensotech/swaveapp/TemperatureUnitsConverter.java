package en.ensotech.swaveapp;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;

import en.ensotech.swaveapp.Communication.ControllerData;

/**
 * Stores TEMPERATURE_UNITS in JSON by name; a null string or an unknown name makes getFromString
 * throw.
 */
public class TemperatureUnitsConverter extends StringBasedTypeConverter<ControllerData.TEMPERATURE_UNITS> {
    @Override
    public ControllerData.TEMPERATURE_UNITS getFromString(String string) {
        return ControllerData.TEMPERATURE_UNITS.valueOf(string);
    }

    @Override
    public String convertToString(ControllerData.TEMPERATURE_UNITS object) {
        return object.toString();
    }
}
