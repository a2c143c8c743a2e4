/*
 * Shows throttle or motor RPM on an arc seek bar, with the current value and the min and max
 * labels. The container id decides which of the two it shows and sets the scale. Values come from
 * EscCommunicator's init data and are refreshed on disconnect, or on sticky status updates while
 * connected. The value text turns red only while connected and when the parameter's alarm
 * condition holds in the error code.
 */
package en.ensotech.swaveapp.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.marcinmoskala.arcseekbar.ArcSeekBar;

import en.ensotech.swaveapp.BusEvents.ControllerDataUpdatingEvent;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.EscCommunicator;
import en.ensotech.swaveapp.Formatter;
import en.ensotech.swaveapp.R;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StateArcParameterFragment extends Fragment {

    /**
     * Assigned from the container id in initialize; setCurrentValue and updateParameterColor
     * switch on it, so the fragment must be placed in frThrottle or frMotorRpm.
     */
    private STATE_ARC_PARAMETER mParameter; // parameter for state fragment

    private ArcSeekBar mSeekArc;
    private TextView mParameterView;
    private TextView mUnitsView;
    private TextView mCurrentValueView;
    private TextView mMinValueView;
    private TextView mMaxValueView;

    public StateArcParameterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_state_arc_parameter, container, false);

        mSeekArc = view.findViewById(R.id.seekArc);
        mParameterView = view.findViewById(R.id.tvArcParameter);
        mUnitsView = view.findViewById(R.id.tvArcUnits);
        mCurrentValueView = view.findViewById(R.id.tvArcValue);
        mMinValueView = view.findViewById(R.id.tvArcMin);
        mMaxValueView = view.findViewById(R.id.tvArcMax);
        
        // Labels and arc range must be set before the first setCurrentValue so the progress falls
        // within the right maximum.
        initialize();

        // When connected, painting waits for the sticky status event delivered on registration in
        // onStart.
        if (!EscCommunicator.getInstance().hasConnection())
            setCurrentValue();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void initialize() {
        // Throttle uses a fixed 0–100 percent scale. RPM takes its bounds from ControllerData, and
        // its max label is written in thousands form.
        switch (getId()) {
            case R.id.frThrottle:
                mParameter = STATE_ARC_PARAMETER.THROTTLE;
                mParameterView.setText(getString(R.string.parameter_throttle));
                mUnitsView.setText("%");
                mMinValueView.setText(Formatter.intToString(0));
                mMaxValueView.setText(Formatter.intToString(100));
                mSeekArc.setMaxProgress(100);
                break;

            case R.id.frMotorRpm:
                mParameter = STATE_ARC_PARAMETER.MOTOR_RPM;
                mParameterView.setText(getString(R.string.parameter_motor_rpm));
                mUnitsView.setText(getString(R.string.units_rpm));
                mMinValueView.setText(Formatter.intToString(ControllerData.MOTOR_RPM_MIN));
                mMaxValueView.setText(Formatter.intToStringThousandsK(ControllerData.MOTOR_RPM_MAX));
                mSeekArc.setMaxProgress(ControllerData.MOTOR_RPM_MAX);
                break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onControllerStateChangedEvent(StateChangedEvent.ControllerStateChangedEvent event) {
        // Disconnect repaints from stored data; in this state updateParameterColor always picks
        // the primary color.
        if (!event.isConnected())
            setCurrentValue();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onStatusDataUpdatedEvent(ControllerDataUpdatingEvent.StatusDataUpdatedEvent event) {
        // Ignores a sticky status event that arrives while disconnected.
        if (EscCommunicator.getInstance().hasConnection())
            setCurrentValue();
    }

    private void setCurrentValue() {
        ControllerData.InitRegion escInitData = EscCommunicator.getInstance().getEscInitData();

        // update parameter value
        switch (mParameter) {
            case THROTTLE:
                // The arc and text show the magnitude. For example, -37.46 becomes text "37.5"
                // through Formatter and arc progress 37.
                setFloatPrecision1Value(Math.abs(escInitData.Throttle));
                break;

            case MOTOR_RPM:
                // Readings above MOTOR_RPM_MAX are shown as 0 rather than clamped to the max. For
                // example, max + 1 shows 0.
                setMotorRpmValue(escInitData.MotorRPM > ControllerData.MOTOR_RPM_MAX ? 0L : escInitData.MotorRPM);
                break;
        }

        updateParameterColor(escInitData);
    }

    private void setMotorRpmValue(long value) {
        // Math.round on a long widens it to float and returns an int for setProgress; the value is
        // already bounded by MOTOR_RPM_MAX.
        mSeekArc.setProgress(Math.round(value));
        mCurrentValueView.setText(Formatter.rpmToString(value));
    }

    private void setFloatPrecision1Value(float value) {
        // Rounds half up, so 37.5 sets progress 38 and 37.49 sets 37.
        mSeekArc.setProgress(Math.round(value));
        mCurrentValueView.setText(Formatter.floatToStringPrecision1(value));
    }

    private void updateParameterColor(ControllerData.InitRegion escInitData) {
        boolean currentValueAlarm = false;
        switch (mParameter) {
            case THROTTLE:
                // The throttle alarm has the inverted sense: it is raised when bit 0x40 is clear.
                // For example, errorCode 0x00 alarms and 0x40 does not.
                if ((escInitData.ErrorCode & 0x40) == 0) currentValueAlarm = true;
                break;

             case MOTOR_RPM:
                 // The RPM alarm needs FirmwareVersion 13 or higher and bit 0x200, so older
                 // firmware never shows it red.
                 if (escInitData.FirmwareVersion >= 13 && (escInitData.ErrorCode & 0x200) > 0)
                     currentValueAlarm = true;

                 break;
        }

        // set color
        int colorResId = EscCommunicator.getInstance().hasConnection() && currentValueAlarm ?
                R.color.colorDanger : R.color.colorTextPrimary;

        mCurrentValueView.setTextColor(ContextCompat.getColor(requireContext(), colorResId));
    }

    /**
     * The number-to-constant map is filled in the static block; valueOf(int) returns null for
     * numbers other than 0 and 1.
     */
    public enum STATE_ARC_PARAMETER {
        THROTTLE(0),
        MOTOR_RPM(1);

        private final int number;

        STATE_ARC_PARAMETER(int i) {
            this.number = i;
        }

        public int getInt() {
            return number;
        }

        private static Map<Integer, STATE_ARC_PARAMETER> map = new HashMap<>();

        static {
            for (STATE_ARC_PARAMETER parameter : STATE_ARC_PARAMETER.values()) {
                map.put(parameter.number, parameter);
            }
        }

        public static STATE_ARC_PARAMETER valueOf(int i) {
            return map.get(i);
        }
    }
}
