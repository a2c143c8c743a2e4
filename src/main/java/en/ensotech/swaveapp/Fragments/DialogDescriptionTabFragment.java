/*
 * Shows the fixed explanatory text for one numeric setting as a tab page in the custom numeric
 * dialog. The owner calls setParameter before the view is created. onCreateView first lets a saved
 * parameter replace that value, then initialize uses a switch to pick the matching description
 * string. onSaveInstanceState writes the parameter's integer code, so an instance the system
 * recreates without a setParameter call can still choose its text.
 */
package en.ensotech.swaveapp.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import en.ensotech.swaveapp.Constants;
import en.ensotech.swaveapp.Fragments.CustomNumericParameterFragment.CUSTOM_NUMERIC_PARAMETER;
import en.ensotech.swaveapp.R;

public class DialogDescriptionTabFragment extends Fragment
{
	/**
	 * The only state. It must be non-null when onCreateView and onSaveInstanceState run: switching
	 * on a null enum throws, and so does calling getInt() on null.
	 */
	private CUSTOM_NUMERIC_PARAMETER mParameter;
	
	// *********************************************************************************************
	// Setters & getters
	// *********************************************************************************************
	
	public void setParameter(CUSTOM_NUMERIC_PARAMETER parameter)
	{
		mParameter = parameter;
	}
	
	// *********************************************************************************************
	// Fragment Lifecycle
	// *********************************************************************************************
	
	@SuppressWarnings("ConstantConditions")
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Inflate root view
		View dialogDescriptionTabView = inflater.inflate(R.layout.fragment_dialog_description_tab, container, false);
		
		// When the system recreates the fragment, the saved code replaces anything set earlier.
		// The code must map to a constant for the switch in initialize to work.
		if (savedInstanceState != null)
		{
			mParameter = CUSTOM_NUMERIC_PARAMETER.valueOf(savedInstanceState.getInt(Constants.BUNDLE_PARAMETER));
		}
		
		// Initialize view
		initialize(dialogDescriptionTabView);
		
		return dialogDescriptionTabView;
	}
	
	/**
	 * Stores the setting as its int code, which CUSTOM_NUMERIC_PARAMETER.valueOf(int) reads back
	 * in onCreateView.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Save current parameter
		outState.putInt(Constants.BUNDLE_PARAMETER, mParameter.getInt());
	}
	
	// *********************************************************************************************
	// Private methods
	// *********************************************************************************************
	
	private void initialize(View dialogDescriptionTabView)
	{
		// tvDescription must exist in fragment_dialog_description_tab, or setText below throws on
		// null.
		TextView descriptionText = dialogDescriptionTabView.findViewById(R.id.tvDescription);
		
		// Each case sets one string resource and nothing else. A constant with no case leaves the
		// text that the layout file defines.
		switch(mParameter)
		{
			case MOTOR_MODE:
				descriptionText.setText(getString(R.string.description_motor_mode));
				
				break;
			case ROTATION_DIRECTION:
				descriptionText.setText(getString(R.string.description_rotation_direction));
				
				break;
			case MOTOR_PWM_FREQUENCY:
				descriptionText.setText(getString(R.string.description_motor_pwm_frequency));
				
				break;
			case BRAKE_PWM_FREQUENCY:
				descriptionText.setText(getString(R.string.description_brake_pwm_frequency));
				
				break;
			case MAX_FORWARD:
				descriptionText.setText(getString(R.string.description_max_forward));
				
				break;
			case MAX_REVERSE:
				descriptionText.setText(getString(R.string.description_max_reverse));
				
				break;
			case MAX_BRAKE:
				descriptionText.setText(getString(R.string.description_max_brake));
				
				break;
			case THROTTLE_BAND_GAP:
				descriptionText.setText(getString(R.string.description_throttle_band_gap));
				
				break;
			case DRAG_BRAKE:
				descriptionText.setText(getString(R.string.description_drag_brake));
				
				break;
			case INITIAL_BRAKE:
				descriptionText.setText(getString(R.string.description_initial_brake));
				
				break;
			case PUNCH_1:
				descriptionText.setText(getString(R.string.description_punch_1));
				
				break;
			case PUNCH_2:
				descriptionText.setText(getString(R.string.description_punch_2));
				
				break;
			case PUNCH_SWITCH:
				descriptionText.setText(getString(R.string.description_punch_switch));
				
				break;
			case CUTOFF_TIMEOUT:
				descriptionText.setText(getString(R.string.description_cutoff_timeout));
				
				break;
			case CUTOFF_VOLTAGE:
				descriptionText.setText(getString(R.string.description_cutoff_voltage));
				
				break;
			case CUTOFF_LIMIT:
				descriptionText.setText(getString(R.string.description_cutoff_limit));
				
				break;
			case PROTECTION_OFF_TIMEOUT:
				descriptionText.setText(getString(R.string.description_protection_off_timeout));
				
				break;
			case PROTECTION_MIN_VOLTAGE:
				descriptionText.setText(getString(R.string.description_protection_min_voltage));
				
				break;
			case PROTECTION_MAX_TEMPERATURE:
				descriptionText.setText(getString(R.string.description_protection_max_temperature));
				
				break;
			case PROTECTION_LIMIT:
				descriptionText.setText(getString(R.string.description_protection_limit));
				
				break;
			case BOOST_TIMING_ADVANCE:
				descriptionText.setText(getString(R.string.description_boost_timing_advance));
				
				break;
			case BOOST_SPEED:
				descriptionText.setText(getString(R.string.description_boost_speed));
				
				break;
			case BOOST_START:
				descriptionText.setText(getString(R.string.description_boost_start));
				
				break;
			case TURBO_TIMING_ADVANCE:
				descriptionText.setText(getString(R.string.description_turbo_timing_advance));
				
				break;
			case TURBO_DELAY:
				descriptionText.setText(getString(R.string.description_turbo_delay));
				
				break;
			case TURBO_ENGAGE:
				descriptionText.setText(getString(R.string.description_turbo_engage));
				
				break;
			case TURBO_DISENGAGE:
				descriptionText.setText(getString(R.string.description_turbo_disengage));
				
				break;
			case POWER_MODE:
				descriptionText.setText(getString(R.string.description_power_mode));
				
				break;
			case BLE_CONNECTION_MODE:
				descriptionText.setText(getString(R.string.description_ble_connection_mode));
				
				break;
			case TEMPERATURE_UNITS:
				descriptionText.setText(getString(R.string.description_temperature_units));
				
				break;
		}
	}
}
