/*
 * Shows the controller's log records in a list, with an empty-log message in place of the list
 * when there are none. The fragment listens on the event bus only between onStart and onStop, and
 * the sticky subscriptions replay the latest log update and connection change on the main thread
 * each time it registers. A log update rebuilds the adapter from the communicator's log data,
 * while a disconnect swaps in an empty adapter. Both paths finish with a cross-fade between the
 * list and the empty message.
 */
package en.ensotech.swaveapp.Fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import en.ensotech.swaveapp.Adapters.LogRecordsListAdapter;
import en.ensotech.swaveapp.BusEvents.ControllerDataUpdatingEvent;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.EscCommunicator;
import en.ensotech.swaveapp.Formatter;
import en.ensotech.swaveapp.Managers.PreferencesManager;
import en.ensotech.swaveapp.R;
import en.ensotech.swaveapp.Repository;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LogFragment extends Fragment {
    private View mLogView;
    private View mEmptyLogView;
    private ListView mListView;
    private TextView mTemperatureHeaderView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log, container, false);

        mLogView = view.findViewById(R.id.ltLogData);
        mEmptyLogView = view.findViewById(R.id.tvEmptyLog);
        mListView = view.findViewById(R.id.lvLogRecords);

        TextView tvVoltage = view.findViewById(R.id.tvLogHeaderVoltage);
        // The header string is a format pattern that receives the unit text.
        tvVoltage.setText(String.format(getString(R.string.table_header_voltage), getString(R.string.units_v)));

        mTemperatureHeaderView = view.findViewById(R.id.tvLogHeaderTemperature);

        TextView tvThrottle = view.findViewById(R.id.tvLogHeaderThrottle);
        tvThrottle.setText(String.format(getString(R.string.table_header_throttle), "%"));

        // Filling the list when the view is created shows the current log before any event
        // arrives.
        updateList();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart pairs with unregistering in onStop, so no events reach the
        // fragment while it is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onControllerStateChangedEvent(StateChangedEvent.ControllerStateChangedEvent event) {
        // Only a disconnect acts here; a new log arrives through the log update event instead.
        if (!event.isConnected()) {
            clearList();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLogDataUpdatedEvent(ControllerDataUpdatingEvent.LogDataUpdatedEvent event) {
        updateList();
    }

    private void updateList() {
        // Without an activity there is no context for the adapter or resources, so the update is
        // skipped.
        if (getActivity() != null) {
            // The rows read the units preference at every bind, so the header follows it here
            PreferencesManager.TEMPERATURE_UNITS tempUnits = Repository.getInstance().getTemperatureUnits();
            mTemperatureHeaderView.setText(String.format(getString(R.string.table_header_temperature), Formatter.temperatureUnitsString(tempUnits)));

            ControllerData.LogRegion data = EscCommunicator.getInstance().getEscLogData();

            // A new adapter is built over the communicator's record list on every update instead
            // of refreshing the old one.
            LogRecordsListAdapter adapter = new LogRecordsListAdapter(getActivity(), data.RecordsList);

            mListView.setAdapter(adapter);

            refreshListVisibility();
        }
    }

    private void clearList() {
        if (getActivity() != null) {
            // The empty list replaces the adapter only; the communicator's log data itself is not
            // touched.
            LogRecordsListAdapter adapter = new LogRecordsListAdapter(getActivity(), new LinkedList<>());

            mListView.setAdapter(adapter);

            refreshListVisibility();
        }
    }

    private void refreshListVisibility() {
        // The adapter's count decides which of the two views fades in.
        final boolean hasItems = mListView.getAdapter().getCount() > 0;

        // The fade uses the platform's short animation duration.
        int animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The two views cross-fade. The incoming view is shown before its fade starts; the other
        // is hidden when its fade ends, so it stops taking space without cutting the animation
        // short.
        if (hasItems)
            mLogView.setVisibility(View.VISIBLE);
        else
            mEmptyLogView.setVisibility(View.VISIBLE);

        mEmptyLogView.animate()
                .setDuration(animationDuration)
                .alpha(hasItems ? 0.0f : 1.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mEmptyLogView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
                    }
                });

        mLogView.animate()
                .setDuration(animationDuration)
                .alpha(hasItems ? 1.0f : 0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLogView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
                    }
                });
    }
}
