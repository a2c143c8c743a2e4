/*
 * Renders controller log records as table rows. getView inflates or recycles a row, then
 * fillHolderView writes the record number, minimum voltage, maximum temperature in the user's
 * chosen units, throttle magnitude, motor RPM and a status text decoded from the record's error
 * bit field. getView indexes the list given to the constructor, and the same list is handed to the
 * ArrayAdapter parent.
 */
package en.ensotech.swaveapp.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.Formatter;
import en.ensotech.swaveapp.Managers.PreferencesManager;
import en.ensotech.swaveapp.R;
import en.ensotech.swaveapp.Repository;

import java.util.List;

public class LogRecordsListAdapter extends ArrayAdapter<ControllerData.LogRecord> {

    private Context mContext;
    private List<ControllerData.LogRecord> mRecordsList;
    private LayoutInflater mInflater;

    public LogRecordsListAdapter(Context context, List<ControllerData.LogRecord> recordsList) {
        // No row layout is passed to the parent (-1) because getView is overridden and inflates
        // list_item_log_record itself.
        super(context, -1, recordsList);
        mContext = context;
        mRecordsList = recordsList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ControllerData.LogRecord logRecord = mRecordsList.get(i);
        RecordViewHolder viewHolder;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_log_record, viewGroup, false);
            viewHolder = new RecordViewHolder();
            viewHolder.tvNumber = view.findViewById(R.id.tvRecordNumber);
            viewHolder.tvVoltage = view.findViewById(R.id.tvRecordVoltage);
            viewHolder.tvTemperature = view.findViewById(R.id.tvRecordTemperature);
            viewHolder.tvThrottle = view.findViewById(R.id.tvRecordThrottle);
            viewHolder.tvMotorRpm = view.findViewById(R.id.tvRecordMotorRpm);
            viewHolder.tvStatus = view.findViewById(R.id.tvRecordStatus);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (RecordViewHolder) view.getTag();
        }
        fillHolderView(i, logRecord, viewHolder);
        return view;
    }

    private void fillHolderView(int pos, ControllerData.LogRecord logRecord, RecordViewHolder holder) {
        // Rows are numbered from 1, so position 0 shows 1.
        holder.tvNumber.setText(Formatter.intToString(pos + 1));
        holder.tvVoltage.setText(Formatter.floatToStringPrecision1(logRecord.MinVoltage));
        // Units are read from the Repository on every bind, so a change of units shows once rows
        // rebind.
        PreferencesManager.TEMPERATURE_UNITS tempUnits = Repository.getInstance().getTemperatureUnits();
        holder.tvTemperature.setText(Formatter.celsiusToUnitsTemperatureStringPrecision1(logRecord.MaxTemperature, tempUnits));
        // Only the magnitude is shown, so a MaxThrottle of -80 reads as 80.
        holder.tvThrottle.setText(Formatter.intToString(Math.abs(logRecord.MaxThrottle)));
        holder.tvMotorRpm.setText(Formatter.rpmToString(logRecord.MaxMotorRPM));
        holder.tvStatus.setText(getStatusString(logRecord.ErrorCode));
    }

    /**
     * Decodes the error bit field into a comma-separated list of status texts. Bits 0x10, 0x20 and
     * 0x40 work inverted, because a message is added when they are clear. For example, 0x70 adds
     * nothing and yields the ok text, while 0x00 yields sensors off, then receiver off.
     */
    private String getStatusString(int errorCode) {
        String statusString = "";
        boolean hasErrors = false;
        boolean hasVoltageError = false;
        // Voltage (0x02) and temperature (0x04) errors are reported only when 0x01 is also set.
        if ((errorCode & 0x01) > 0) {
            if ((errorCode & 0x02) > 0) {
                statusString += mContext.getString(R.string.table_status_voltage_error);
                hasVoltageError = true;
                hasErrors = true;
            }
            if ((errorCode & 0x04) > 0) {
                if (hasErrors) {
                    statusString += ", ";
                }
                statusString += mContext.getString(R.string.table_status_temperature_error);
                hasErrors = true;
            }
        }
        // Cutoff voltage is left out when a voltage error is already listed, so with 0x0B the
        // voltage error text appears and the cutoff text does not.
        if ((errorCode & 0x08) > 0) {
            if (!hasVoltageError) {
                if (hasErrors) {
                    statusString += ", ";
                }
                statusString += mContext.getString(R.string.table_status_cutoff_voltage);
                hasErrors = true;
            }
        }
        // 0x20 is checked only when 0x10 is set, so at most one of sensors off and sensors error
        // appears.
        if ((errorCode & 0x10) == 0) {
            if (hasErrors) {
                statusString += ", ";
            }
            statusString += mContext.getString(R.string.table_status_sensors_off);
            hasErrors = true;
        }
        else {
            if ((errorCode & 0x20) == 0) {
                if (hasErrors) {
                    statusString += ", ";
                }
                statusString += mContext.getString(R.string.table_status_sensors_error);
                hasErrors = true;
            }
        }
        if ((errorCode & 0x40) == 0) {
            if (hasErrors) {
                statusString += ", ";
            }
            statusString += mContext.getString(R.string.table_status_receiver_off);
            hasErrors = true;
        }
        // A controller reset replaces every message gathered so far instead of being appended.
        if ((errorCode & 0x80) > 0) {
            statusString = mContext.getString(R.string.table_status_controller_reset);
            hasErrors = true;
        }
        // The ok text appears only when no check above added a message.
        if (!hasErrors) {
            statusString = mContext.getString(R.string.table_status_ok);
        }
        return statusString;
    }

    private static class RecordViewHolder {
        private TextView tvNumber;
        private TextView tvVoltage;
        private TextView tvTemperature;
        private TextView tvThrottle;
        private TextView tvMotorRpm;
        private TextView tvStatus;
    }
}
