/*
 * A settings screen uses one reusable fragment per numeric or enumerated ESC setting; the id the
 * fragment was given in the layout decides which setting it shows, its label and its units. Two
 * values are tracked: initialValue is read from getEscSettingsData and currentValue from
 * getCurrentSettings, and a difference between them while connected is shown in the accent colour.
 * A click opens a CustomNumericDialogFragment, and the value it returns comes back through
 * onValueUpdated, which writes it into the current settings or into Repository preferences.
 * EventBus events received between onStart and onStop reload both values after a disconnect, a
 * settings read or an import.
 */
package en.ensotech.swaveapp.Fragments;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import en.ensotech.swaveapp.BusEvents.ControllerDataUpdatingEvent;
import en.ensotech.swaveapp.BusEvents.ImportExportEvent;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.EscCommunicator;
import en.ensotech.swaveapp.Formatter;
import en.ensotech.swaveapp.MainActivity;
import en.ensotech.swaveapp.Managers.PreferencesManager;
import en.ensotech.swaveapp.R;
import en.ensotech.swaveapp.Repository;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Reads and edits one setting chosen by getId(), so the same class backs every parameter row;
 * onValueUpdated is called back by the child dialog opened in onClick.
 */
public class CustomNumericParameterFragment extends Fragment implements View.OnClickListener, CustomNumericDialogFragment.IUpdateNumericParameter {

    /**
     * Identifies the editable settings; each constant carries an explicit number, passed to the
     * dialog as the parameter and usable for lookup through valueOf(int).
     */
    public enum CUSTOM_NUMERIC_PARAMETER {
        MOTOR_MODE(0),
        ROTATION_DIRECTION(1),
        MOTOR_PWM_FREQUENCY(2),
        BRAKE_PWM_FREQUENCY(3),
        MAX_FORWARD(4),
        MAX_REVERSE(5),
        MAX_BRAKE(6),
        THROTTLE_BAND_GAP(7),
        DRAG_BRAKE(8),
        INITIAL_BRAKE(9),
        PUNCH_1(10),
        PUNCH_2(11),
        PUNCH_SWITCH(12),
        CUTOFF_TIMEOUT(13),
        CUTOFF_VOLTAGE(14),
        CUTOFF_LIMIT(15),
        PROTECTION_OFF_TIMEOUT(16),
        PROTECTION_MIN_VOLTAGE(17),
        PROTECTION_MAX_TEMPERATURE(18),
        PROTECTION_LIMIT(19),
        BOOST_TIMING_ADVANCE(20),
        BOOST_SPEED(21),
        BOOST_START(22),
        TURBO_TIMING_ADVANCE(23),
        TURBO_DELAY(24),
        TURBO_ENGAGE(25),
        TURBO_DISENGAGE(26),
        POWER_MODE(27),
        BLE_CONNECTION_MODE(28),
        TEMPERATURE_UNITS(29);

        /**
         * Explicit code for the constant; here it runs 0 to 29 in declaration order, so it matches
         * the ordinal, but lookups go through this field and not through ordinal().
         */
        private int number;
        /**
         * Reverse index from number to constant, filled once when the enum class is initialised.
         */
        private static SparseArray<CUSTOM_NUMERIC_PARAMETER> array = new SparseArray<>();
        static {
            // Each constant is put under its own number; if two constants shared a number, the
            // later one would replace the earlier one in the index.
            for (CUSTOM_NUMERIC_PARAMETER val : CUSTOM_NUMERIC_PARAMETER.values()) {array.put(val.getInt(), val);}
        }
        private CUSTOM_NUMERIC_PARAMETER(int number) { this.number = number; }
        public int getInt() {return this.number;}
        /**
         * Looks up by number through the SparseArray, which returns null for a number that no
         * constant uses, for example 30 or -1.
         */
        public static CUSTOM_NUMERIC_PARAMETER valueOf(int param) {return array.get(param);}
    }

    /**
     * Set only by initialize() from the fragment id; every later switch depends on it, so
     * initialize() must run before any value is loaded.
     */
    private CUSTOM_NUMERIC_PARAMETER parameter;
    /**
     * Value being edited, taken from getCurrentSettings; for enum settings it holds the enum's int
     * code, and for the maximum temperature it holds degrees Celsius, whatever the display units
     * are.
     */
    private float currentValue;
    /**
     * Value from getEscSettingsData for this setting; it is compared with currentValue to decide
     * colouring and the Save state, and it stays at its default of 0 for the two preference
     * parameters, which setInitialValue does not cover.
     */
    private float initialValue;

    private TextView nameTextView;
    private TextView valueTextView;
    private TextView unitsTextView;
    /**
     * Clickable container around the value; the power mode case can turn its clickability off.
     */
    private View valueLayout;
    /**
     * Underline under the value; its drawable marks a pending change, and it is hidden when power
     * mode cannot be edited.
     */
    private View bottomLine;


    /**
     * Views are found before initialize(), because initialize() writes into the name and units
     * views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_numeric_parameter, container, false);

        // Find views
        this.nameTextView = view.findViewById(R.id.tvCustomNumericParameter);
        this.valueTextView = view.findViewById(R.id.tvCustomNumber);
        this.unitsTextView = view.findViewById(R.id.tvCustomUnits);
        this.valueLayout = view.findViewById(R.id.ltCustomNumber);
        // Clicks go to the whole value layout and not only the text, and setCurrentValue may
        // switch this off for power mode.
        this.valueLayout.setOnClickListener(this);
        this.bottomLine = view.findViewById(R.id.flBottomLine);

        // Initialize view
        initialize();

        // Get parameter initial value
        if (!EscCommunicator.getInstance().hasConnection()) {
            // With no connection, the values are loaded right away; while connected, loading waits
            // for the sticky settings event that EventBus delivers as soon as onStart registers
            // this fragment.
            setInitialValue();
            setCurrentValue();
        }

        // Nothing here is registered with the bus yet; registration happens in onStart.
        return view;
    }

    /**
     * Registering delivers the latest sticky ControllerStateChangedEvent and
     * SettingsDataUpdatedEvent at once, on the main thread, so the values are refreshed each time
     * the fragment becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering in onStop pairs with onStart; while stopped, non-sticky import events are
        // missed, but sticky ones are delivered again on the next start.
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Maps the fragment's layout id to a parameter, sets the label, and sets or hides the units
     * text.
     */
    private void initialize() {
        // The switch has no default branch, so the fragment must be placed under one of these ids;
        // any other id leaves parameter null, and the later switches on it then throw a
        // NullPointerException.
        switch (getId()) {
            case R.id.frMotorMode:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.MOTOR_MODE;
                this.nameTextView.setText(getString(R.string.settings_motor_mode));
                // Enumerated settings show a word, not a number, so the units view is removed from
                // the layout with GONE instead of being left empty.
                this.unitsTextView.setVisibility(View.GONE);
                break;
            case R.id.frRotationDirection:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.ROTATION_DIRECTION;
                this.nameTextView.setText(getString(R.string.settings_rotation_direction));
                this.unitsTextView.setVisibility(View.GONE);
                break;
            case R.id.frMotorPwmFrequency:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.MOTOR_PWM_FREQUENCY;
                this.nameTextView.setText(getString(R.string.settings_motor_pwm_frequency));
                this.unitsTextView.setText(getString(R.string.units_hz));
                break;
            case R.id.frBrakePwmFrequency:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.BRAKE_PWM_FREQUENCY;
                this.nameTextView.setText(getString(R.string.settings_brake_pwm_frequency));
                this.unitsTextView.setText(getString(R.string.units_hz));
                break;
            case R.id.frMaxForward:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.MAX_FORWARD;
                this.nameTextView.setText(getString(R.string.settings_max_forward));
                this.unitsTextView.setText("%");
                break;
            case R.id.frMaxReverse:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.MAX_REVERSE;
                this.nameTextView.setText(getString(R.string.settings_max_reverse));
                this.unitsTextView.setText("%");
                break;
            case R.id.frMaxBrake:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.MAX_BRAKE;
                this.nameTextView.setText(getString(R.string.settings_max_brake));
                this.unitsTextView.setText("%");
                break;
            case R.id.frThrottleBandGap:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.THROTTLE_BAND_GAP;
                this.nameTextView.setText(getString(R.string.settings_throttle_band_gap));
                this.unitsTextView.setText("%");
                break;
            case R.id.frDragBrake:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.DRAG_BRAKE;
                this.nameTextView.setText(getString(R.string.settings_drag_brake));
                this.unitsTextView.setText("%");
                break;
            case R.id.frInitialBrake:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.INITIAL_BRAKE;
                this.nameTextView.setText(getString(R.string.settings_initial_brake));
                this.unitsTextView.setText("%");
                break;
            case R.id.frPunch1:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.PUNCH_1;
                this.nameTextView.setText(getString(R.string.settings_punch_1));
                this.unitsTextView.setText("%");
                break;
            case R.id.frPunch2:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.PUNCH_2;
                this.nameTextView.setText(getString(R.string.settings_punch_2));
                this.unitsTextView.setText("%");
                break;
            case R.id.frPunchSwitch:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.PUNCH_SWITCH;
                this.nameTextView.setText(getString(R.string.settings_punch_switch));
                this.unitsTextView.setText("%");
                break;
            case R.id.frCutoffTimeout:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.CUTOFF_TIMEOUT;
                this.nameTextView.setText(getString(R.string.settings_cutoff_timeout));
                this.unitsTextView.setText(getString(R.string.units_ms));
                break;
            case R.id.frCutoffVoltage:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.CUTOFF_VOLTAGE;
                this.nameTextView.setText(getString(R.string.settings_cutoff_voltage));
                this.unitsTextView.setText(getString(R.string.units_v));
                break;
            case R.id.frCutoffLimit:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.CUTOFF_LIMIT;
                this.nameTextView.setText(getString(R.string.settings_cutoff_limit));
                this.unitsTextView.setText("%");
                break;
            case R.id.frProtectionOffTimeout:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.PROTECTION_OFF_TIMEOUT;
                this.nameTextView.setText(getString(R.string.settings_protection_off_timeout));
                this.unitsTextView.setText(getString(R.string.units_ms));
                break;
            case R.id.frProtectionMinVoltage:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.PROTECTION_MIN_VOLTAGE;
                this.nameTextView.setText(getString(R.string.settings_protection_min_voltage));
                this.unitsTextView.setText(getString(R.string.units_v));
                break;
            // No units are set here for temperature, because they depend on the user's preference;
            // setCurrentValue fills them in through setTemperatureUnits each time it runs.
            case R.id.frProtectionMaxTemperature:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.PROTECTION_MAX_TEMPERATURE;
                this.nameTextView.setText(getString(R.string.settings_protection_max_temperature));
                break;
            case R.id.frProtectionLimit:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.PROTECTION_LIMIT;
                this.nameTextView.setText(getString(R.string.settings_protection_limit));
                this.unitsTextView.setText("%");
                break;
            case R.id.frBoostTimingAdvance:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.BOOST_TIMING_ADVANCE;
                this.nameTextView.setText(getString(R.string.settings_boost_timing_advance));
                this.unitsTextView.setText("%");
                break;
            case R.id.frBoostSpeed:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.BOOST_SPEED;
                this.nameTextView.setText(getString(R.string.settings_boost_speed));
                this.unitsTextView.setText("%");
                break;
            case R.id.frBoostStart:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.BOOST_START;
                this.nameTextView.setText(getString(R.string.settings_boost_start));
                this.unitsTextView.setText("%");
                break;
            case R.id.frTurboTimingAdvance:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.TURBO_TIMING_ADVANCE;
                this.nameTextView.setText(getString(R.string.settings_turbo_timing_advance));
                this.unitsTextView.setText("%");
                break;
            case R.id.frTurboDelay:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.TURBO_DELAY;
                this.nameTextView.setText(getString(R.string.settings_turbo_delay));
                this.unitsTextView.setText(getString(R.string.units_ms));
                break;
            case R.id.frTurboEngage:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.TURBO_ENGAGE;
                this.nameTextView.setText(getString(R.string.settings_turbo_engage));
                this.unitsTextView.setText("%");
                break;
            case R.id.frTurboDisengage:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.TURBO_DISENGAGE;
                this.nameTextView.setText(getString(R.string.settings_turbo_disengage));
                this.unitsTextView.setText("%");
                break;
            case R.id.frPowerMode:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.POWER_MODE;
                this.nameTextView.setText(getString(R.string.settings_power_mode));
                this.unitsTextView.setVisibility(View.GONE);
                break;
            case R.id.frBleConnectionMode:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.BLE_CONNECTION_MODE;
                // The last two cases are app preferences held by Repository, not controller
                // settings, and they are treated apart in onValueUpdated and setCurrentValue.
                this.nameTextView.setText(getString(R.string.preferences_ble_connection_mode));
                this.unitsTextView.setVisibility(View.GONE);
                break;
            case R.id.frTemperatureUnits:
                this.parameter = CUSTOM_NUMERIC_PARAMETER.TEMPERATURE_UNITS;
                this.nameTextView.setText(getString(R.string.preferences_temperature_units));
                this.unitsTextView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Converts currentValue to the units the user sees and opens the edit dialog with it, so the
     * dialog never deals with the stored Celsius value.
     */
    @Override
    public void onClick(View v) {
        float dialogInitialValue;

        // Only the maximum temperature has a display unit that differs from its stored unit;
        // onValueUpdated converts the dialog's result back the other way.
        if (parameter == CUSTOM_NUMERIC_PARAMETER.PROTECTION_MAX_TEMPERATURE) {
            // Convert from Celsius to selected units temperature
            PreferencesManager.TEMPERATURE_UNITS unitsTemp = Repository.getInstance().getTemperatureUnits();
            // With currentValue at 80 °C and Fahrenheit selected, a standard conversion gives the
            // dialog 176, not 80.
            dialogInitialValue = Formatter.celsiusToUnitsTemperature(currentValue, unitsTemp);
        }
        else {
            dialogInitialValue = currentValue;
        }
        // The dialog is shown through the child fragment manager, so it belongs to this fragment.
        // dialogInitialValue is the dialog's starting value, in display units.
        CustomNumericDialogFragment.createBuilder(getChildFragmentManager())
                .setParameter(parameter)
                .setInitialValue(dialogInitialValue)
                .show();
    }

    /**
     * Called by the dialog with the chosen value in display units; writes it into the current
     * settings object (or the preferences), reloads currentValue from there, then updates the main
     * activity's Save state.
     */
    @Override
    public void onValueUpdated(float newValue) {
        // Edits go into the object returned by getCurrentSettings; the settings behind
        // initialValue are not touched, so the change shows as a difference.
        ControllerData.SettingsRegion settingsData = EscCommunicator.getInstance().getCurrentSettings();
        switch (parameter) {
            case MOTOR_MODE:
                // Enum settings are stored as their int code, so the float from the dialog is
                // rounded first: 0.9 becomes 1 and 1.49 becomes 1, and that code is then looked up
                // in the enum.
                settingsData.MotorMode = ControllerData.MOTOR_MODE.valueOf(Math.round(newValue));
                break;
            case ROTATION_DIRECTION:
                settingsData.RotationDirection = ControllerData.ROTATION_DIRECTION.valueOf(Math.round(newValue));
                break;
            case MOTOR_PWM_FREQUENCY:
                // Settings kept as ints in SettingsRegion are rounded with Math.round; 14999.5
                // becomes 15000.
                settingsData.MotorPwmFrequency = Math.round(newValue);
                break;
            case BRAKE_PWM_FREQUENCY:
                settingsData.BrakePwmFrequency = Math.round(newValue);
                break;
            case MAX_FORWARD:
                // Percentage and voltage settings are stored as the exact float, so values after
                // the point survive even where the display rounds them.
                settingsData.MaxForward = newValue;
                break;
            case MAX_REVERSE:
                settingsData.MaxReverse = newValue;
                break;
            case MAX_BRAKE:
                settingsData.MaxBrake = newValue;
                break;
            case THROTTLE_BAND_GAP:
                settingsData.ThrottleBandGap = newValue;
                break;
            case DRAG_BRAKE:
                settingsData.DragBrake = newValue;
                break;
            case INITIAL_BRAKE:
                settingsData.InitialBrake = newValue;
                break;
            case PUNCH_1:
                settingsData.Punch1 = newValue;
                break;
            case PUNCH_2:
                settingsData.Punch2 = newValue;
                break;
            case PUNCH_SWITCH:
                settingsData.PunchSwitch = newValue;
                break;
            case CUTOFF_TIMEOUT:
                settingsData.CutoffTimeout = Math.round(newValue);
                break;
            case CUTOFF_VOLTAGE:
                settingsData.CutoffVoltage = newValue;
                break;
            case CUTOFF_LIMIT:
                settingsData.CutoffLimit = newValue;
                break;
            case PROTECTION_OFF_TIMEOUT:
                settingsData.ProtectionOffTimeout = Math.round(newValue);
                break;
            case PROTECTION_MIN_VOLTAGE:
                settingsData.ProtectionMinVoltage = newValue;
                break;
            case PROTECTION_MAX_TEMPERATURE:
                // Turns the displayed temperature back into Celsius so that
                // ProtectionMaxTemperature stays in one unit whatever the user's preference.
                PreferencesManager.TEMPERATURE_UNITS unitsTemp = Repository.getInstance().getTemperatureUnits();
                settingsData.ProtectionMaxTemperature = Formatter.unitsTemperatureToCelsius(newValue, unitsTemp);
                break;
            case PROTECTION_LIMIT:
                settingsData.ProtectionLimit = newValue;
                break;
            case BOOST_TIMING_ADVANCE:
                settingsData.BoostTimingAdvance = newValue;
                break;
            case BOOST_SPEED:
                settingsData.BoostSpeed = newValue;
                break;
            case BOOST_START:
                settingsData.BoostStart = newValue;
                break;
            case TURBO_TIMING_ADVANCE:
                settingsData.TurboTimingAdvance = newValue;
                break;
            case TURBO_DELAY:
                settingsData.TurboDelay = Math.round(newValue);
                break;
            case TURBO_ENGAGE:
                settingsData.TurboEngage = newValue;
                break;
            case TURBO_DISENGAGE:
                settingsData.TurboDisengage = newValue;
                break;
            case POWER_MODE:
                settingsData.PowerMode = ControllerData.POWER_MODE.valueOf(Math.round(newValue));
                break;
            case BLE_CONNECTION_MODE:
                // This case and the next one write to Repository and leave settingsData unchanged;
                // setCurrentValue then reads the new value back from Repository.
                PreferencesManager.BLE_CONNECTION_MODE bleConnectionMode = PreferencesManager.BLE_CONNECTION_MODE.valueOf(Math.round(newValue));
                Repository.getInstance().setBleConnectionMode(bleConnectionMode);
                break;
            case TEMPERATURE_UNITS:
                PreferencesManager.TEMPERATURE_UNITS temperatureUnits = PreferencesManager.TEMPERATURE_UNITS.valueOf(Math.round(newValue));
                Repository.getInstance().setTemperatureUnits(temperatureUnits);
                break;
        }

        // Must be taken before setCurrentValue() overwrites currentValue; it records whether this
        // setting already differed before the edit.
        boolean hadChanged = currentValue != initialValue;
        // Reloads the display and currentValue from the stored settings, so currentValue holds the
        // stored form, for example the rounded int or the Celsius temperature, not the raw dialog
        // float.
        setCurrentValue();

        // Show *Save* button if value had changed and *Settings* don't had
        if (parameter != CUSTOM_NUMERIC_PARAMETER.BLE_CONNECTION_MODE &&
                parameter != CUSTOM_NUMERIC_PARAMETER.TEMPERATURE_UNITS &&
                EscCommunicator.getInstance().hasConnection() && getActivity() != null) {
            // The Save state changes only on a transition: with initial 50 and current 50,
            // choosing 60 calls setSettingsUpdated(true); choosing 70 next makes no call, as
            // hadChanged is true; choosing 50 again calls setSettingsUpdated(false).
            if (currentValue != initialValue && !hadChanged)
                ((MainActivity)getActivity()).setSettingsUpdated(true);
            else if (currentValue == initialValue)
                ((MainActivity)getActivity()).setSettingsUpdated(false);
        }
    }


    /**
     * Sticky, so the last connection state is delivered on every registration; only a disconnect
     * is handled here, and a connection is handled once settings arrive through
     * onSettingsDataUpdatedEvent.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onControllerStateChangedEvent(StateChangedEvent.ControllerStateChangedEvent event) {
        // After a disconnect both values are reloaded, and updateParameterColor no longer shows
        // accents, because it requires a connection.
        if (!event.isConnected()) {
            setInitialValue();
            setCurrentValue();
        }
    }

    /**
     * Sticky settings update, also delivered when onStart registers; both values are reloaded so a
     * fresh read from the controller resets the change marking.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSettingsDataUpdatedEvent(ControllerDataUpdatingEvent.SettingsDataUpdatedEvent event) {
        // Skipped when not connected, since onCreateView and the disconnect handler already load
        // values in that state.
        if (EscCommunicator.getInstance().hasConnection()) {
            setInitialValue();
            setCurrentValue();
        }
    }

    /**
     * Not sticky, so it is only received while the fragment is started.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImportSettingsFinishedEvent(ImportExportEvent.ImportSettingsFinishedEvent event) {
        // Only currentValue is reloaded; initialValue keeps the controller's value, so imported
        // settings that differ from it are shown as pending changes.
        setCurrentValue();
    }


    /**
     * Reads the reference value from getEscSettingsData; the BLE connection mode and temperature
     * units have no case here and leave initialValue unchanged.
     */
    private void setInitialValue() {
        // The settings from getEscSettingsData are compared against those from getCurrentSettings,
        // which onValueUpdated edits.
        ControllerData.SettingsRegion settingsData = EscCommunicator.getInstance().getEscSettingsData();
        switch (parameter) {
            case MOTOR_MODE:
                initialValue = settingsData.MotorMode.getInt();
                break;
            case ROTATION_DIRECTION:
                initialValue = settingsData.RotationDirection.getInt();
                break;
            case MOTOR_PWM_FREQUENCY:
                initialValue = settingsData.MotorPwmFrequency;
                break;
            case BRAKE_PWM_FREQUENCY:
                initialValue = settingsData.BrakePwmFrequency;
                break;
            case MAX_FORWARD:
                initialValue = settingsData.MaxForward;
                break;
            case MAX_REVERSE:
                initialValue = settingsData.MaxReverse;
                break;
            case MAX_BRAKE:
                initialValue = settingsData.MaxBrake;
                break;
            case THROTTLE_BAND_GAP:
                initialValue = settingsData.ThrottleBandGap;
                break;
            case DRAG_BRAKE:
                initialValue = settingsData.DragBrake;
                break;
            case INITIAL_BRAKE:
                initialValue = settingsData.InitialBrake;
                break;
            case PUNCH_1:
                initialValue = settingsData.Punch1;
                break;
            case PUNCH_2:
                initialValue = settingsData.Punch2;
                break;
            case PUNCH_SWITCH:
                initialValue = settingsData.PunchSwitch;
                break;
            case CUTOFF_TIMEOUT:
                initialValue = settingsData.CutoffTimeout;
                break;
            case CUTOFF_VOLTAGE:
                initialValue = settingsData.CutoffVoltage;
                break;
            case CUTOFF_LIMIT:
                initialValue = settingsData.CutoffLimit;
                break;
            case PROTECTION_OFF_TIMEOUT:
                initialValue = settingsData.ProtectionOffTimeout;
                break;
            case PROTECTION_MIN_VOLTAGE:
                initialValue = settingsData.ProtectionMinVoltage;
                break;
            // Kept in Celsius, which matches currentValue as set by setTemperatureRoundedValue, so
            // the comparison does not depend on the display units.
            case PROTECTION_MAX_TEMPERATURE:
                initialValue = settingsData.ProtectionMaxTemperature;
                break;
            case PROTECTION_LIMIT:
                initialValue = settingsData.ProtectionLimit;
                break;
            case BOOST_TIMING_ADVANCE:
                initialValue = settingsData.BoostTimingAdvance;
                break;
            case BOOST_SPEED:
                initialValue = settingsData.BoostSpeed;
                break;
            case BOOST_START:
                initialValue = settingsData.BoostStart;
                break;
            case TURBO_TIMING_ADVANCE:
                initialValue = settingsData.TurboTimingAdvance;
                break;
            case TURBO_DELAY:
                initialValue = settingsData.TurboDelay;
                break;
            case TURBO_ENGAGE:
                initialValue = settingsData.TurboEngage;
                break;
            case TURBO_DISENGAGE:
                initialValue = settingsData.TurboDisengage;
                break;
            // Enum settings store their int code, matching what setPowerModeValue and the other
            // enum setters put into currentValue.
            case POWER_MODE:
                initialValue = settingsData.PowerMode.getInt();
                break;
        }
    }

    /**
     * Shows the current value of this setting in its display format, sets currentValue, and then
     * recolours the value; callers must have run setInitialValue when the colour should compare
     * against fresh reference data.
     */
    private void setCurrentValue() {
        // Reads the edited settings, not the controller's reference settings, so unsaved edits and
        // imported values are what the user sees.
        ControllerData.SettingsRegion settingsData = EscCommunicator.getInstance().getCurrentSettings();
        switch (parameter) {
            case MOTOR_MODE:
                setMotorModeValue(settingsData.MotorMode);
                break;
            case ROTATION_DIRECTION:
                setRotationDirectionValue(settingsData.RotationDirection);
                break;
            case MOTOR_PWM_FREQUENCY:
                setIntValue(settingsData.MotorPwmFrequency);
                break;
            case BRAKE_PWM_FREQUENCY:
                setIntValue(settingsData.BrakePwmFrequency);
                break;
            case MAX_FORWARD:
                setFloatRoundedValue(settingsData.MaxForward);
                break;
            case MAX_REVERSE:
                setFloatRoundedValue(settingsData.MaxReverse);
                break;
            case MAX_BRAKE:
                setFloatRoundedValue(settingsData.MaxBrake);
                break;
            case THROTTLE_BAND_GAP:
                setFloatRoundedValue(settingsData.ThrottleBandGap);
                break;
            case DRAG_BRAKE:
                setFloatRoundedValue(settingsData.DragBrake);
                break;
            case INITIAL_BRAKE:
                setFloatRoundedValue(settingsData.InitialBrake);
                break;
            case PUNCH_1:
                setFloatRoundedValue(settingsData.Punch1);
                break;
            case PUNCH_2:
                setFloatRoundedValue(settingsData.Punch2);
                break;
            case PUNCH_SWITCH:
                setFloatRoundedValue(settingsData.PunchSwitch);
                break;
            case CUTOFF_TIMEOUT:
                setIntValue(settingsData.CutoffTimeout);
                break;
            case CUTOFF_VOLTAGE:
                setFloatPrecision1Value(settingsData.CutoffVoltage);
                break;
            case CUTOFF_LIMIT:
                setFloatRoundedValue(settingsData.CutoffLimit);
                break;
            case PROTECTION_OFF_TIMEOUT:
                setIntValue(settingsData.ProtectionOffTimeout);
                break;
            case PROTECTION_MIN_VOLTAGE:
                setFloatPrecision1Value(settingsData.ProtectionMinVoltage);
                break;
            // The units label is refreshed together with the value, so a change of temperature
            // preference shows up on the next call to setCurrentValue.
            case PROTECTION_MAX_TEMPERATURE:
                PreferencesManager.TEMPERATURE_UNITS unitsTemp = Repository.getInstance().getTemperatureUnits();
                setTemperatureRoundedValue(settingsData.ProtectionMaxTemperature, unitsTemp);
                setTemperatureUnits(unitsTemp);
                break;
            case PROTECTION_LIMIT:
                setFloatRoundedValue(settingsData.ProtectionLimit);
                break;
            case BOOST_TIMING_ADVANCE:
                setFloatRoundedValue(settingsData.BoostTimingAdvance);
                break;
            case BOOST_SPEED:
                setFloatRoundedValue(settingsData.BoostSpeed);
                break;
            case BOOST_START:
                setFloatRoundedValue(settingsData.BoostStart);
                break;
            case TURBO_TIMING_ADVANCE:
                setFloatRoundedValue(settingsData.TurboTimingAdvance);
                break;
            case TURBO_DELAY:
                setIntValue(settingsData.TurboDelay);
                break;
            case TURBO_ENGAGE:
                setFloatRoundedValue(settingsData.TurboEngage);
                break;
            case TURBO_DISENGAGE:
                setFloatRoundedValue(settingsData.TurboDisengage);
                break;
            case POWER_MODE:
                // Power mode editability depends on the device type and on the bootloader and
                // firmware versions given by getEscInitData.
                ControllerData.InitRegion initData = EscCommunicator.getInstance().getEscInitData();
                // *Power Mode* is editable only for an undefined device, SWAVE-W2,
                // or SWAVE-W / SWAVE-E2 with bootloader >= 14 and firmware >= 24
                boolean powerModeEnabled = (initData.DeviceType == ControllerData.DEVICE_TYPE.UNDEFINED ||
                        initData.DeviceType == ControllerData.DEVICE_TYPE.SWAVE_W2 ||
                        ((initData.DeviceType == ControllerData.DEVICE_TYPE.SWAVE_W ||
                            initData.DeviceType == ControllerData.DEVICE_TYPE.SWAVE_E2) &&
                            initData.BootloaderVersion >= 14 && initData.FirmwareVersion >= 24));
                // The enabled state is set before updateParameterColor runs at the end of this
                // method, because a disabled value view takes the tertiary colour ahead of any
                // change marking.
                valueTextView.setEnabled(powerModeEnabled);
                valueLayout.setClickable(powerModeEnabled);
                valueLayout.setFocusable(powerModeEnabled);
                // INVISIBLE rather than GONE, so the row keeps its height when the underline is
                // hidden.
                bottomLine.setVisibility(powerModeEnabled ? View.VISIBLE : View.INVISIBLE);
                setPowerModeValue(settingsData.PowerMode);
                break;
            // These two preference values come from Repository and have no controller-side
            // reference value.
            case BLE_CONNECTION_MODE:
                setBleConnectionModeValue(Repository.getInstance().getBleConnectionMode());
                break;
            case TEMPERATURE_UNITS:
                setTemperatureUnitsValue(Repository.getInstance().getTemperatureUnits());
                break;
        }

        // Parameters BLE Connection Mode and Temperature Units don't need Color scheme update
        if (parameter != CUSTOM_NUMERIC_PARAMETER.BLE_CONNECTION_MODE &&
            parameter != CUSTOM_NUMERIC_PARAMETER.TEMPERATURE_UNITS) {
            // Skipped for the two preference parameters, whose initialValue is never loaded;
            // comparing against it would colour them as changed.
            updateParameterColor();
        }
    }

    /**
     * This setter and the other enum setters show the text from Formatter and store the enum's int
     * code, which is the form onValueUpdated and setInitialValue use.
     */
    private void setMotorModeValue(ControllerData.MOTOR_MODE value) {
        valueTextView.setText(Formatter.motorModeString(getContext(), value));

        currentValue = value.getInt();
    }

    private void setRotationDirectionValue(ControllerData.ROTATION_DIRECTION value) {
        valueTextView.setText(Formatter.rotationDirectionString(getContext(), value));

        currentValue = value.getInt();
    }

    private void setPowerModeValue(ControllerData.POWER_MODE value) {
        valueTextView.setText(Formatter.powerModeString(getContext(), value));

        currentValue = value.getInt();
    }

    private void setBleConnectionModeValue(PreferencesManager.BLE_CONNECTION_MODE value) {
        valueTextView.setText(Formatter.bleConnectionModeString(getContext(), value));

        currentValue = value.getInt();
    }

    private void setTemperatureUnitsValue(PreferencesManager.TEMPERATURE_UNITS value) {
        valueTextView.setText(Formatter.temperatureUnitsString(value));

        currentValue = value.getInt();
    }

    /**
     * Integer settings are shown and stored as they are, so the value shown and the compared value
     * match exactly.
     */
    private void setIntValue(int value) {
        valueTextView.setText(Formatter.intToString(value));

        currentValue = value;
    }

    /**
     * The text is rounded, but currentValue keeps the full float: 49.6 shows as "50" yet still
     * differs from an initialValue of 50 and is coloured as changed.
     */
    private void setFloatRoundedValue(float value) {
        valueTextView.setText(Formatter.intToString(Math.round(value)));

        currentValue = value;
    }

    /**
     * Shows one decimal place through Formatter, and currentValue again keeps the unrounded float
     * for comparison.
     */
    private void setFloatPrecision1Value(float value) {
        valueTextView.setText(Formatter.floatToStringPrecision1(value));

        currentValue = value;
    }

    /**
     * value is in Celsius; only the text is converted to the chosen units, and currentValue stays
     * in Celsius to match initialValue and the conversion in onClick.
     */
    private void setTemperatureRoundedValue(float value, PreferencesManager.TEMPERATURE_UNITS unitsTemp) {
        valueTextView.setText(Formatter.celsiusToUnitsTemperatureString(value, unitsTemp));

        currentValue = value;
    }

    /**
     * Sets the units label for the maximum temperature from the preference; initialize() leaves it
     * unset for that parameter.
     */
    private void setTemperatureUnits(PreferencesManager.TEMPERATURE_UNITS units) {
        this.unitsTextView.setText(Formatter.temperatureUnitsString(units));
    }

    /**
     * Picks the value text colour and the underline drawable from three facts: whether the value
     * view is enabled, whether there is a connection, and whether currentValue differs from
     * initialValue.
     */
    private void updateParameterColor() {
        boolean isConnected = EscCommunicator.getInstance().hasConnection();
        // Checked in order: disabled (only power mode can be disabled here) gives tertiary;
        // connected and changed gives accent; otherwise primary. Without a connection nothing is
        // marked as changed.
        int textColor = !valueTextView.isEnabled() ? R.color.colorTextTertiary :
                isConnected && currentValue != initialValue ? R.color.colorAccent :
                R.color.colorTextPrimary;
        // requireContext throws when the fragment is not attached; the callers run during
        // onCreateView or while the fragment is registered with the bus between onStart and
        // onStop.
        valueTextView.setTextColor(ContextCompat.getColor(requireContext(), textColor));

        // Uses the same connected-and-changed test as the text colour, so the underline and the
        // text always agree; the enabled state does not affect the underline.
        int bottomLineDrawable = isConnected && currentValue != initialValue ? R.drawable.edit_text_bottom_line_accent :
                R.drawable.edit_text_bottom_line_regular;
        bottomLine.setBackground(ContextCompat.getDrawable(requireContext(), bottomLineDrawable));
    }
}
