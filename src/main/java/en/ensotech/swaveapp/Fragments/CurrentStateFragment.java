/*
 * Shows the connected controller's device type, connector name, bootloader and firmware versions,
 * read from EscCommunicator. Values are filled when the view is created with no connection, when a
 * sticky state event reports disconnection, and when a sticky system-data event arrives while
 * connected. The fragment is subscribed to the EventBus only between onStart and onStop.
 */
package en.ensotech.swaveapp.Fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import en.ensotech.swaveapp.BusEvents.ControllerDataUpdatingEvent;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.EscCommunicator;
import en.ensotech.swaveapp.Formatter;
import en.ensotech.swaveapp.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CurrentStateFragment extends Fragment {

    private TextView mDeviceTypeView;
    private TextView mConnectorNameView;
    private TextView mBootloaderVersionView;
    private TextView mFirmwareVersionView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_current_state, container, false);
        mDeviceTypeView = view.findViewById(R.id.tvDeviceTypeView);
        mConnectorNameView = view.findViewById(R.id.tvConnectorNameView);
        mBootloaderVersionView = view.findViewById(R.id.tvBootloaderVersionView);
        mFirmwareVersionView = view.findViewById(R.id.tvFirmwareVersionView);

        // With no connection the stored init data is shown at once; with a connection the view
        // waits for SystemDataUpdatedEvent, which, being sticky, is delivered as soon as the
        // fragment registers.
        if (!EscCommunicator.getInstance().hasConnection())
            setCurrentValues();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart, after onCreateView, means sticky events delivered immediately
        // find the text views already bound.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onControllerStateChangedEvent(StateChangedEvent.ControllerStateChangedEvent event) {
        if (!event.isConnected())
            setCurrentValues();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSystemDataUpdatedEvent(ControllerDataUpdatingEvent.SystemDataUpdatedEvent event) {
        if (EscCommunicator.getInstance().hasConnection())
            setCurrentValues();
    }

    /**
     * A null or empty connector name shows the undefined placeholder; the other fields are
     * formatted by Formatter from the init region's numeric values.
     */
    private void setCurrentValues() {
        ControllerData.InitRegion data = EscCommunicator.getInstance().getEscInitData();
        String connectorName = EscCommunicator.getInstance().getConnectorName();

        mDeviceTypeView.setText(Formatter.deviceTypeString(getContext(), data.DeviceType));
        mConnectorNameView.setText(TextUtils.isEmpty(connectorName) ? getString(R.string.data_undefined) : connectorName);
        mBootloaderVersionView.setText(Formatter.intToString(data.BootloaderVersion));
        mFirmwareVersionView.setText(Formatter.intToString(data.FirmwareVersion));

    }
}
