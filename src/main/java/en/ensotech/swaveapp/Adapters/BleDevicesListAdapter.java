/*
 * Backs a list view of Bluetooth devices. addDevice, addDevices and clearList change the list and
 * each calls notifyDataSetChanged, so the attached list redraws through getCount and getView, one
 * row per device showing its name and hardware address. Rows are inflated once and reused through
 * a holder kept in the view's tag.
 */
package en.ensotech.swaveapp.Adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import en.ensotech.swaveapp.R;

import java.util.ArrayList;

public class BleDevicesListAdapter extends BaseAdapter {

    /**
     * Rows keep insertion order, and nothing checks for duplicates, so adding the same device
     * twice shows it twice.
     */
    private ArrayList<BluetoothDevice> mDevicesList = new ArrayList<>();
    private LayoutInflater mInflater;

    public BleDevicesListAdapter(Context context) {
        super();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addDevice(BluetoothDevice device) {
        mDevicesList.add(device);
        notifyDataSetChanged();
    }

    public void addDevices(ArrayList<BluetoothDevice> devices) {
        mDevicesList.addAll(devices);
        notifyDataSetChanged();
    }

    public void clearList() {
        mDevicesList.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, so changes made through it don't call notifyDataSetChanged
     * and only appear after the next notify.
     */
    public ArrayList<BluetoothDevice> getDevices() {
        return mDevicesList;
    }

    @Override
    public int getCount() {
        return mDevicesList.size();
    }

    @Override
    public Object getItem(int i) {
        return mDevicesList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so an id follows its row only until the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        BluetoothDevice device = (BluetoothDevice) getItem(i);
        DeviceViewHolder viewHolder;
        // A null view means there is nothing to recycle: inflate the row, look up both text views
        // once and store them in the tag so later binds skip findViewById.
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_ble_device, viewGroup, false);
            viewHolder = new DeviceViewHolder();
            viewHolder.tvName = view.findViewById(R.id.tvDeviceNameView);
            viewHolder.tvAddress = view.findViewById(R.id.tvDeviceAddressView);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (DeviceViewHolder) view.getTag();
        }
        String deviceName = device.getName();
        // getName may give null or an empty string, and both show the data_unknown text instead.
        viewHolder.tvName.setText(TextUtils.isEmpty(deviceName) ? view.getContext().getString(R.string.data_unknown) : deviceName);
        viewHolder.tvAddress.setText(device.getAddress());
        return view;
    }

    private static class DeviceViewHolder {
        private TextView tvName;
        private TextView tvAddress;
    }
}
