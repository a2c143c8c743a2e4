/*
 * Maps motor mode enum constants to and from plain strings so LoganSquare can store them as JSON
 * string values.
 */
package en.ensotech.swaveapp;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;

import en.ensotech.swaveapp.Communication.ControllerData;

public class MotorModeConverter extends StringBasedTypeConverter<ControllerData.MOTOR_MODE> {

    @Override
    public ControllerData.MOTOR_MODE getFromString(String string) {
        // Exact, case-sensitive name match; unknown text throws IllegalArgumentException.
        return ControllerData.MOTOR_MODE.valueOf(string);
    }

    @Override
    public String convertToString(ControllerData.MOTOR_MODE object) {
        return object.toString();
    }
}
