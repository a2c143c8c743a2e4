/*
 * Shows voltage or temperature as plain text with units, the container id choosing which, and
 * reads the values from EscCommunicator's init data. Temperature is converted to the units held by
 * Repository on each refresh, so a units change appears at the next refresh. Refreshes come from
 * disconnect events and, while connected, sticky status updates. The value text turns red from the
 * error code bits whether or not a connection exists.
 */
package en.ensotech.swaveapp.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import en.ensotech.swaveapp.BusEvents.ControllerDataUpdatingEvent;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.EscCommunicator;
import en.ensotech.swaveapp.Formatter;
import en.ensotech.swaveapp.Managers.PreferencesManager;
import en.ensotech.swaveapp.R;
import en.ensotech.swaveapp.Repository;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StateSimpleParameterFragment extends Fragment {

    /**
     * Set in initialize from frVoltage or frTemperature; setCurrentValue switches on it, so it
     * must be one of those.
     */
    private STATE_SIMPLE_PARAMETER mParameter; // parameter for state fragment

    private TextView mParameterView;
    private TextView mUnitsView;
    private TextView mCurrentValueView;

    public StateSimpleParameterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_state_simple_parameter, container, false);

        mParameterView = view.findViewById(R.id.tvSimpleParameter);
        mUnitsView = view.findViewById(R.id.tvSimpleUnits);
        mCurrentValueView = view.findViewById(R.id.tvSimpleValue);

        // Runs after the view lookups, which it writes to, and before the first setCurrentValue,
        // which reads mParameter.
        initialize();

        if (!EscCommunicator.getInstance().hasConnection())
            setCurrentValue();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky delivery on registration gives the connected case its first paint.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void initialize() {
        switch (getId()) {
            case R.id.frVoltage:
                mParameter = STATE_SIMPLE_PARAMETER.VOLTAGE;
                mParameterView.setText(getString(R.string.parameter_voltage));
                // Voltage units are fixed here. Temperature units are left for setCurrentValue,
                // because they follow a user setting that may change.
                mUnitsView.setText(getString(R.string.units_v));
                break;

            case R.id.frTemperature:
                mParameter = STATE_SIMPLE_PARAMETER.TEMPERATURE;
                mParameterView.setText(getString(R.string.parameter_temperature));
                break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onControllerStateChangedEvent(StateChangedEvent.ControllerStateChangedEvent event) {
        if (!event.isConnected())
            setCurrentValue();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onStatusDataUpdatedEvent(ControllerDataUpdatingEvent.StatusDataUpdatedEvent event) {
        // A sticky status event received while disconnected is ignored; the disconnect handler has
        // already painted.
        if (EscCommunicator.getInstance().hasConnection())
            setCurrentValue();
    }

    private void setCurrentValue() {
        ControllerData.InitRegion escInitData = EscCommunicator.getInstance().getEscInitData();

        switch (mParameter) {
            case VOLTAGE:
                setFloatPrecision1Value(escInitData.Voltage);
                break;

            case TEMPERATURE:
                // Read on every refresh. The stored temperature is passed in Celsius, and
                // Formatter converts both the value and the unit label to the chosen units.
                PreferencesManager.TEMPERATURE_UNITS units = Repository.getInstance().getTemperatureUnits();
                setTemperaturePrecision1Value(escInitData.Temperature, units);
                setTemperatureUnits(units);
                break;
        }

        // The color is recomputed after each value so the text and color come from the same
        // snapshot.
        updateParameterColor(escInitData.ErrorCode);
    }

    private void setFloatPrecision1Value(float value) {
        mCurrentValueView.setText(Formatter.floatToStringPrecision1(value));
    }

    private void setTemperaturePrecision1Value(float value, PreferencesManager.TEMPERATURE_UNITS units) {
        mCurrentValueView.setText(Formatter.celsiusToUnitsTemperatureStringPrecision1(value, units));
    }

    private void setTemperatureUnits(PreferencesManager.TEMPERATURE_UNITS units) {
        mUnitsView.setText(Formatter.temperatureUnitsString(units));
    }

    private void updateParameterColor(int errorCode) {
        // set current value parameter color
        int colorResId;
        boolean currentValueAlarm = false;
        // Voltage alarms on bit 0x02 and temperature on 0x04. For example, errorCode 0x06 turns
        // both red, and 0x01 turns neither.
        switch (mParameter) {
            case VOLTAGE:
                if ((errorCode & 0x02) > 0) currentValueAlarm = true;
                break;

            case TEMPERATURE:
                if ((errorCode & 0x04) > 0) currentValueAlarm = true;
                break;
        }

        // set color
        colorResId = currentValueAlarm ? R.color.colorDanger : R.color.colorTextPrimary;
        mCurrentValueView.setTextColor(ContextCompat.getColor(requireContext(), colorResId));
    }

    /**
     * The number-to-constant map is built in the static block; valueOf(int) returns null for
     * anything but 0 or 1.
     */
    public enum STATE_SIMPLE_PARAMETER {
        VOLTAGE(0),
        TEMPERATURE(1);

        private final int number;

        STATE_SIMPLE_PARAMETER(int i) {
            this.number = i;
        }

        public int getInt() {
            return number;
        }

        private static Map<Integer, STATE_SIMPLE_PARAMETER> map = new HashMap<>();

        static {
            for (STATE_SIMPLE_PARAMETER parameter : STATE_SIMPLE_PARAMETER.values()) {
                map.put(parameter.number, parameter);
            }
        }

        public static STATE_SIMPLE_PARAMETER valueOf(int i) {
            return map.get(i);
        }
    }
}
