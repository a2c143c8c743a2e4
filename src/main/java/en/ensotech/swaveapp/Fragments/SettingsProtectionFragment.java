package en.ensotech.swaveapp.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import en.ensotech.swaveapp.R;

/**
 * Settings page with the protection rows. Each row is a static
 * CustomNumericParameterFragment in the layout, so this fragment only inflates it.
 * SettingsPagerAdapter creates it with newInstance().
 */
public class SettingsProtectionFragment extends Fragment {

    public SettingsProtectionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_protection, container, false);
    }
}
