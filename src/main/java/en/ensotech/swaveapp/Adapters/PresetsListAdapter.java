/*
 * Shows a list of settings presets, each identified by a raw resource id added through
 * submitPreset. onBindViewHolder hands the id to the holder's setData, which maps it to a
 * category, gearing ratio and flooring text. A row click passes that same id back to the
 * OnItemClickListener given to the constructor.
 */
package en.ensotech.swaveapp.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import en.ensotech.swaveapp.R;

import java.util.ArrayList;
import java.util.List;

public class PresetsListAdapter extends RecyclerView.Adapter<PresetsListAdapter.PresetDataHolder> {
    public interface OnItemClickListener {
        void onItemClick(int presetId);
    }

    private List<Integer> mDataList = new ArrayList<>();
    private OnItemClickListener mListener;

    public PresetsListAdapter(OnItemClickListener listener) {
        mListener = listener;
    }

    public void submitPreset(int rawFileId) {
        mDataList.add(rawFileId);
        // Appends without a duplicate check and redraws the whole list instead of just the new
        // row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public PresetDataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_settings_preset, parent, false);
        return new PresetDataHolder(itemView, mListener);
    }

    @Override
    public void onBindViewHolder(PresetDataHolder holder, int position) {
        holder.setData(mDataList.get(position));
    }

    protected static class PresetDataHolder extends RecyclerView.ViewHolder {
        private int mId;
        private TextView mCategoryView;
        private TextView mGearingView;
        private TextView mFlooringView;

        private PresetDataHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            mCategoryView = itemView.findViewById(R.id.tvPresetCategoryView);
            mGearingView = itemView.findViewById(R.id.tvPresetGearingView);
            mFlooringView = itemView.findViewById(R.id.tvPresetFlooringView);
            // The lambda reads mId when clicked, so a recycled holder reports the id from its
            // latest bind.
            itemView.setOnClickListener(view -> listener.onItemClick(mId));
        }

        private void setData(int id) {
            mId = id;
            // The defaults match the first preset, which is why its case only breaks; the other
            // cases override only the fields that differ, e.g. the rcp preset changes flooring
            // alone.
            int category = R.string.preset_category_2wd_touring;
            String gearingString = "9/53";
            int flooring = R.string.preset_flooring_carpet;
            switch (id) {
                case R.raw.wd2_touring_09_53_carpet:
                    break;
                case R.raw.wd2_touring_09_53_rcp:
                    flooring = R.string.preset_flooring_rcp;
                    break;
                case R.raw.wd4_touring_11_26_carpet:
                    category = R.string.preset_category_4wd_touring;
                    gearingString = "11/26";
                    break;
                case R.raw.wd2_drifting_17_40_laminate:
                    category = R.string.preset_category_2wd_drifting;
                    gearingString = "17/40";
                    flooring = R.string.preset_flooring_laminate;
                    break;
                default:
                    // Any other id returns before the views are set, so they keep their earlier
                    // text, while mId, set above, already holds the new id and clicks report it.
                    return;
            }
            mCategoryView.setText(category);
            mGearingView.setText(gearingString);
            mFlooringView.setText(flooring);
        }
    }
}
