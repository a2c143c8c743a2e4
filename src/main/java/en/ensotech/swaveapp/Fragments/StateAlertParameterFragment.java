/*
 * Shows one controller status flag as an icon whose image and tint come from bits of the error
 * code in EscCommunicator's init data. The flag it shows depends on the container id the fragment
 * sits in, which initialize reads. The view is painted right away when there is no connection;
 * otherwise sticky status updates drive it while connected, and disconnect events repaint it from
 * the stored data.
 */
package en.ensotech.swaveapp.Fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import en.ensotech.swaveapp.BusEvents.ControllerDataUpdatingEvent;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.EscCommunicator;
import en.ensotech.swaveapp.R;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StateAlertParameterFragment extends Fragment {

    /**
     * Set only in initialize. updateParameterColor switches on it, so the fragment must sit in one
     * of the three known containers, or the switch throws on null.
     */
    private STATE_ALERT_PARAMETER mParameter; // parameter for state fragment

    private ImageView mIconView;
    private TextView mParameterView;

    public StateAlertParameterFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_state_alert_parameter, container, false);

        mIconView = view.findViewById(R.id.ivAlertIcon);
        mParameterView = view.findViewById(R.id.tvAlertParameter);

        // Must run after the views are looked up, since it writes the label, and before
        // setCurrentValue, which reads mParameter.
        initialize();

        // While connected nothing is painted here; the sticky status event delivered on
        // registration in onStart paints it instead.
        if (!EscCommunicator.getInstance().hasConnection())
            setCurrentValue();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because the subscriptions are sticky, registering here delivers the latest state and
        // status events at once, after the views exist.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void initialize() {
        // getId() is the id of the container the fragment was added to, so one class serves three
        // slots.
        switch (getId()) {
            case R.id.frCutoff:
                mParameter = STATE_ALERT_PARAMETER.CUTOFF;
                mParameterView.setText(getString(R.string.parameter_cutoff));
                break;

            case R.id.frProtection:
                mParameter = STATE_ALERT_PARAMETER.PROTECTION;
                mParameterView.setText(getString(R.string.parameter_protection));
                break;

            case R.id.frHallSensors:
                mParameter = STATE_ALERT_PARAMETER.HALL_SENSORS;
                mParameterView.setText(getString(R.string.parameter_hall_sensors));
                break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onControllerStateChangedEvent(StateChangedEvent.ControllerStateChangedEvent event) {
        // Connect events are ignored; only a disconnect repaints, from whatever init data was last
        // stored.
        if (!event.isConnected())
            setCurrentValue();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onStatusDataUpdatedEvent(ControllerDataUpdatingEvent.StatusDataUpdatedEvent event) {
        // A sticky status event can arrive after a disconnect, so it is applied only while a
        // connection exists.
        if (EscCommunicator.getInstance().hasConnection())
            setCurrentValue();
    }

    private void setCurrentValue() {
        ControllerData.InitRegion escInitData = EscCommunicator.getInstance().getEscInitData();
        updateParameterColor(escInitData.ErrorCode);
    }

    private void updateParameterColor(int errorCode) {
        // Defaults: the decagram icon in the secondary color, kept for cutoff and protection when
        // their bit is clear.
        int iconResId = R.drawable.ic_alert_decagram;
        int colorResId = R.color.colorTextSecondaryDark;

        switch (mParameter) {
            case CUTOFF:
                // Cutoff turns danger on bit 0x08. For example, errorCode 0x09 turns both cutoff
                // (0x08) and protection (0x01) red.
                if ((errorCode & 0x08) > 0)
                    colorResId = R.color.colorDanger;

                break;

            case PROTECTION:
                if ((errorCode & 0x01) > 0)
                    colorResId = R.color.colorDanger;
                
                break;
                
            case HALL_SENSORS:
                // "sensorsError" is true when bit 0x20 is clear. For example, 0x10 alone gives danger
                // with the default icon, 0x30 gives accent with the approval icon, and no 0x10
                // gives the secondary color.
                boolean sensorsOn = (errorCode & 0x10) > 0;
                boolean sensorsError = (errorCode & 0x20) == 0;
                if (sensorsOn && !sensorsError)
                    iconResId = R.drawable.ic_approval;

                colorResId = sensorsOn ? sensorsError ? R.color.colorDanger : R.color.colorAccent : R.color.colorTextSecondaryDark;

                break;
        }

        mIconView.setImageResource(iconResId);
        // SRC_ATOP tints the icon's drawn pixels and keeps its transparent areas.
        mIconView.setColorFilter(ContextCompat.getColor(requireContext(), colorResId), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Each constant carries a number. valueOf(int) looks it up in a map filled by the static block
     * after the constants exist, and returns null for an unknown number. It overloads, and does
     * not replace, Enum.valueOf(String).
     */
    public enum STATE_ALERT_PARAMETER {
        CUTOFF(0),
        PROTECTION(1),
        HALL_SENSORS(2);

        private final int number;

        STATE_ALERT_PARAMETER(int i) {
            this.number = i;
        }

        public int getInt() {
            return number;
        }

        private static Map<Integer, STATE_ALERT_PARAMETER> map = new HashMap<>();

        static {
            for (STATE_ALERT_PARAMETER parameter : STATE_ALERT_PARAMETER.values()) {
                map.put(parameter.number, parameter);
            }
        }

        public static STATE_ALERT_PARAMETER valueOf(int i) {
            return map.get(i);
        }
    }
}
