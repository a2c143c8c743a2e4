/*
 * Shows one parameter's allowed settings as a radio list and reports the user's choice. initialize
 * fills the group with one button per constant of the enum that matches mParameter, each tagged
 * with that constant's integer, and reports false for any other parameter. updateValue checks the
 * button whose tag equals the given value while the change listener is detached. onCheckedChanged
 * sends the picked button's tag with applied false, and the dialog's click resends mCurrentValue
 * with applied true.
 */
package en.ensotech.swaveapp.Fragments;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.Formatter;
import en.ensotech.swaveapp.Managers.PreferencesManager;
import en.ensotech.swaveapp.R;

public class DialogPresetsTabFragment extends AbstractDialogTabFragment implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup mRadioGroup;


    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_dialog_presets_tab, container, false);
    }

    @Override
    protected boolean initialize(View v) {
        mRadioGroup = v.findViewById(R.id.rgValues);

        switch (mParameter) {
            case MOTOR_MODE:
                initMotorModeButtons();
                break;
            case ROTATION_DIRECTION:
                initRotationDirectionButtons();
                break;
            case MOTOR_PWM_FREQUENCY:
                initMotorPwmFrequencyButtons();
                break;
            case BRAKE_PWM_FREQUENCY:
                initBrakePwmFrequencyButtons();
                break;
            case POWER_MODE:
                initPowerModeButtons();
                break;
            case BLE_CONNECTION_MODE:
                initBleConnectionModeButtons();
                break;
            case TEMPERATURE_UNITS:
                initTemperatureUnitsButtons();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Each init method follows the same pattern; buttons appear in the order that values() returns
     * the enum constants.
     */
    private void initMotorModeButtons() {
        for (ControllerData.MOTOR_MODE val : ControllerData.MOTOR_MODE.values()) {
            AppCompatRadioButton radioButton = createRadioButton(val.getInt());
            radioButton.setText(Formatter.motorModeString(requireContext(), val));
            mRadioGroup.addView(radioButton);
        }
    }

    private void initRotationDirectionButtons() {
        for (ControllerData.ROTATION_DIRECTION val : ControllerData.ROTATION_DIRECTION.values()) {
            AppCompatRadioButton radioButton = createRadioButton(val.getInt());
            radioButton.setText(Formatter.rotationDirectionString(requireContext(), val));
            mRadioGroup.addView(radioButton);
        }
    }

    private void initMotorPwmFrequencyButtons() {
        for (ControllerData.MOTOR_PWM_FREQUENCY val : ControllerData.MOTOR_PWM_FREQUENCY.values()) {
            AppCompatRadioButton radioButton = createRadioButton(val.getInt());
            radioButton.setText(Formatter.motorPwmFrequencyString(requireContext(), val));
            mRadioGroup.addView(radioButton);
        }
    }

    private void initBrakePwmFrequencyButtons() {
        for (ControllerData.BRAKE_PWM_FREQUENCY val : ControllerData.BRAKE_PWM_FREQUENCY.values()) {
            AppCompatRadioButton radioButton = createRadioButton(val.getInt());
            radioButton.setText(Formatter.brakePwmFrequencyString(requireContext(), val));
            mRadioGroup.addView(radioButton);
        }
    }

    private void initPowerModeButtons() {
        for (ControllerData.POWER_MODE val : ControllerData.POWER_MODE.values()) {
            AppCompatRadioButton radioButton = createRadioButton(val.getInt());
            radioButton.setText(Formatter.powerModeString(requireContext(), val));
            mRadioGroup.addView(radioButton);
        }
    }

    private void initBleConnectionModeButtons() {
        for (PreferencesManager.BLE_CONNECTION_MODE val : PreferencesManager.BLE_CONNECTION_MODE.values()) {
            AppCompatRadioButton radioButton = createRadioButton(val.getInt());
            radioButton.setText(Formatter.bleConnectionModeString(requireContext(), val));
            mRadioGroup.addView(radioButton);
        }
    }

    private void initTemperatureUnitsButtons() {
        for (PreferencesManager.TEMPERATURE_UNITS val : PreferencesManager.TEMPERATURE_UNITS.values()) {
            AppCompatRadioButton radioButton = createRadioButton(val.getInt());
            radioButton.setText(Formatter.temperatureUnitsString(val));
            mRadioGroup.addView(radioButton);
        }
    }

    private AppCompatRadioButton createRadioButton(int value) {
        AppCompatRadioButton radioButton = new AppCompatRadioButton(requireContext());
        // SRC_ATOP with the selector colour list tints the button's check mark according to its
        // checked state.
        CompoundButtonCompat.setButtonTintMode(radioButton, PorterDuff.Mode.SRC_ATOP);
        CompoundButtonCompat.setButtonTintList(radioButton,
                ContextCompat.getColorStateList(requireContext(), R.color.radio_button_color_selector));

        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        // Only a bottom margin is set, spacing the stacked buttons apart.
        params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_tiny));
        radioButton.setLayoutParams(params);
        // The integer stored under this key is the only link from a button back to its setting;
        // updateValue and onCheckedChanged both read it back through toString and parseFloat.
        radioButton.setTag(R.id.tag_radio_button_value, value);
        return radioButton;
    }

    @Override
    protected void updateValue(float value) {
        // Without the listener, setChecked and clearCheck would run onCheckedChanged and send a
        // value the user never picked; it is attached again at the end.
        mRadioGroup.setOnCheckedChangeListener(null);
        boolean isDone = false;
        for (int iButton = 0; iButton < mRadioGroup.getChildCount(); iButton++) {
            RadioButton btn = (RadioButton) mRadioGroup.getChildAt(iButton);
            // An Integer tag such as 8000 parses to 8000.0f. Float.compare needs an exact match, so
            // only whole values can select a button.
            float btnValue = Float.parseFloat(btn.getTag(R.id.tag_radio_button_value).toString());
            if (Float.compare(btnValue, value) == 0) {
                btn.setChecked(true);
                isDone = true;
                break;
            }
        }
        if (!isDone) {
            // When no tag matches, for instance a fractional value, no button stays checked.
            mRadioGroup.clearCheck();
        }

        mRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int buttonId) {
        RadioButton btn = radioGroup.findViewById(buttonId);
        // An Integer tag of 8000 is read as 8000.0f and sent as a float.
        float value = Float.parseFloat(btn.getTag(R.id.tag_radio_button_value).toString());
        sendUpdatedValue(value, false);
    }

    @Override
    public void onClick(View view) {
        // Resends the current value with applied set to true.
        sendUpdatedValue(mCurrentValue, true);
    }
}
