/*
 * Shows four preset raw resources in a RecyclerView inside an AlertDialog that has only a Cancel
 * button. The fragment is registered on the default EventBus from onStart to onStop, so it can
 * close itself when the controller disconnects while it is shown.
 */
package en.ensotech.swaveapp.Fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import en.ensotech.swaveapp.Adapters.PresetsListAdapter;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The list of bundled presets. A tap closes the list and hands the preset's raw id to the host
 * Activity, which must implement PresetsListAdapter.OnItemClickListener.
 */
public class PresetsDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host is cast at tap time, so a host without the interface fails with
        // ClassCastException only when a preset is tapped.
        PresetsListAdapter adapter = new PresetsListAdapter(presetId -> {
            dismiss();
            ((PresetsListAdapter.OnItemClickListener) requireActivity()).onItemClick(presetId);
        });
        // Offering another preset means submitting its raw resource here.
        adapter.submitPreset(R.raw.wd2_touring_09_53_carpet);
        adapter.submitPreset(R.raw.wd2_touring_09_53_rcp);
        adapter.submitPreset(R.raw.wd4_touring_11_26_carpet);
        adapter.submitPreset(R.raw.wd2_drifting_17_40_laminate);

        RecyclerView listView = new RecyclerView(requireContext());
        listView.setLayoutManager(new LinearLayoutManager(requireContext()));
        listView.setAdapter(adapter);

        // A null listener on the negative button still closes the dialog.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.title_settings_presets)
                .setView(listView)
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each register in onStart has its matching unregister in onStop, so events are handled
        // only while the dialog is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The presets change the settings being edited, so the list closes when the controller goes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onControllerStateChangedEvent(StateChangedEvent.ControllerStateChangedEvent event) {
        // Events with isConnected() true are ignored.
        if (!event.isConnected())
            dismiss();
    }
}
