/*
 * Converts rotation direction enum values to and from strings for LoganSquare JSON fields, pairing
 * valueOf on read with toString on write.
 */
package en.ensotech.swaveapp;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;

import en.ensotech.swaveapp.Communication.ControllerData;

public class RotationDirectionConverter extends StringBasedTypeConverter<ControllerData.ROTATION_DIRECTION> {

    @Override
    public ControllerData.ROTATION_DIRECTION getFromString(String string) {
        return ControllerData.ROTATION_DIRECTION.valueOf(string);
    }

    @Override
    public String convertToString(ControllerData.ROTATION_DIRECTION object) {
        // A null value throws NullPointerException here.
        return object.toString();
    }
}
