/*
 * Shows a dialog for choosing the value of one numeric setting, picked by its integer code, and
 * starts it with a chosen initial value. CustomNumericDialogBuilder puts the setting's code and
 * the starting float into the fragment arguments, creates the dialog through the FragmentManager's
 * fragment factory and shows it. When the view is created, setupDialogContents decodes the setting
 * to choose the title, the tab set and the pager height, and setupViewPager then fills the pager
 * with presets, manual and description tab fragments. onValueEdited receives edits from the tabs,
 * and an applied change is passed to the parent fragment through IUpdateNumericParameter. While
 * started, the dialog listens on the default EventBus and closes itself when the controller
 * reports a disconnection.
 */
package en.ensotech.swaveapp.Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import en.ensotech.swaveapp.Adapters.DialogPagerAdapter;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Constants;
import en.ensotech.swaveapp.Fragments.CustomNumericParameterFragment.CUSTOM_NUMERIC_PARAMETER;
import en.ensotech.swaveapp.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

public class CustomNumericDialogFragment extends DialogFragment implements AbstractDialogTabFragment.IEditNumericParameter
{
	/**
	 * Fragment tag passed to show(), under which the FragmentManager records this dialog.
	 */
	private static final String TAG_CUSTOM_NUMERIC_DIALOG_FRAGMENT = "CustomNumericDialogFragmentTag";
	/**
	 * Argument key for the starting value. The parameter uses Constants.BUNDLE_PARAMETER.
	 */
	private static final String BUNDLE_INITIAL_VALUE = "InitialValue";
	
	/**
	 * Decoded from the arguments in setupDialogContents. It picks the title and the tab set, and
	 * each tab fragment is given it.
	 */
	private CUSTOM_NUMERIC_PARAMETER mParameter;
	
	/**
	 * Read from the arguments in setupViewPager. onValueEdited compares the applied value against
	 * it to decide whether the parent must be told.
	 */
	private float mInitialValue;
	/**
	 * Starts equal to mInitialValue once the pager is built, and each onValueEdited call
	 * overwrites it.
	 */
	private float mCurrentValue;
	
	private TextView mTitleView;
	private TextView mSubTitleView;
	
	private TabLayout mTabLayout;
	private ViewPager mViewPager;
	
	/**
	 * Selects the tabs that setupViewPager builds: PRESETS gives presets and description, MANUAL
	 * gives manual and description, and BOTH gives presets, manual and description, always in that
	 * order.
	 */
	private enum AVAILABLE_TABS
	{
		PRESETS(0),
		MANUAL(1),
		BOTH(2);
		
		/**
		 * Reverse lookup from code to constant. The static block fills it after every constant is
		 * constructed, so valueOf(int) can be used as soon as the enum is loaded.
		 */
		private static SparseArray<AVAILABLE_TABS> array = new SparseArray<>();

		static
		{
			for (AVAILABLE_TABS tabs : AVAILABLE_TABS.values())
			{
				array.put(tabs.getInt(), tabs);
			}
		}

		private int number;

		AVAILABLE_TABS(int i)
		{
			number = i;
		}

		public int getInt()
		{
			return number;
		}

		/**
		 * Overloads the compiler-generated valueOf(String). A code with no constant, such as 3,
		 * returns null rather than throwing.
		 */
		public static AVAILABLE_TABS valueOf(int i)
		{
			return array.get(i);
		}
	}
	
	/**
	 * Stays null until the switch in setupDialogContents assigns it. setupViewPager dismisses the
	 * dialog if it is still null.
	 */
	private AVAILABLE_TABS mAvailableTabs;

	// ****************************************************************************************************************************
	// Fragment factory method
	// ****************************************************************************************************************************

	public static CustomNumericDialogBuilder createBuilder(FragmentManager fragmentManager)
	{
		return new CustomNumericDialogBuilder(fragmentManager);
	}

	/**
	 * Collects the setting and the initial value, then show() builds and displays the dialog.
	 * setParameter must be called before show(), because prepareArguments calls getInt() on the
	 * parameter. An unset initial value is sent as 0.0f.
	 */
	public static class CustomNumericDialogBuilder
	{
		private final FragmentManager mManager;

		private CUSTOM_NUMERIC_PARAMETER mParameter;
		private float mInitialValue;

		private CustomNumericDialogBuilder(FragmentManager manager)
		{
			mManager = manager;
		}

		public CustomNumericDialogBuilder setParameter(CUSTOM_NUMERIC_PARAMETER value)
		{
			mParameter = value;
			return this;
		}

		public CustomNumericDialogBuilder setInitialValue(float value)
		{
			mInitialValue = value;
			return this;
		}

		@SuppressWarnings("ConstantConditions")
		public void show()
		{
			// Get the class loader in order to instantiate our fragment instance using the fragment factory
			// If null is returned or the fragment factory creates a fragment instance of the improper type, an exception is thrown
			ClassLoader classLoader = CustomNumericDialogFragment.class.getClassLoader();
			if (classLoader == null)
			{
				throw new IllegalStateException("Class loader is not available");
			}
			
			// Instantiate the fragment (using Fragment Manager factory)
			DialogFragment fragmentInstance = (DialogFragment)mManager.getFragmentFactory().instantiate(classLoader, CustomNumericDialogFragment.class.getName());

			// Add arguments to the fragment
			Bundle arguments = prepareArguments();
			// All state reaches the fragment only through this bundle, so it is attached before
			// show(). onCreateView reads it later, and the framework keeps it if it recreates the
			// fragment.
			fragmentInstance.setArguments(arguments);

			// Show the fragment (add it to the Fragment Manager fragment queue)
			fragmentInstance.show(mManager, TAG_CUSTOM_NUMERIC_DIALOG_FRAGMENT);
		}

		/**
		 * The setting is stored as its int code from getInt(), and setupDialogContents turns it
		 * back into a constant with CUSTOM_NUMERIC_PARAMETER.valueOf(int).
		 */
		private Bundle prepareArguments()
		{
			Bundle fragmentArguments = new Bundle();
			fragmentArguments.putInt(Constants.BUNDLE_PARAMETER, mParameter.getInt());
			fragmentArguments.putFloat(BUNDLE_INITIAL_VALUE, mInitialValue);
			return fragmentArguments;
		}
	}

	// ***********************************************************************************************************************
	// Fragment Lifecycle
	// ***********************************************************************************************************************
	
	@SuppressWarnings("deprecation")
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// A plain Dialog whose window has no title bar, so the layout's own title view is the only
		// heading. requestFeature has to run before the window gets its content, so it is called
		// here, before the view is attached.
		Dialog dialog = new Dialog(requireContext());
		
		if (dialog.getWindow() != null)
		{
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		//Inflate root view
		View dialogView = inflater.inflate(R.layout.fragment_custom_numeric_dialog, container, false);
		
		//Title & Subtitle Views
		mTitleView = dialogView.findViewById(R.id.tvDialogTitle);
		mSubTitleView = dialogView.findViewById(R.id.tvDialogSubTitle);
		
		//Tabs view
		mTabLayout = dialogView.findViewById(R.id.tlTabs);
		
		//Viewpager
		mViewPager = dialogView.findViewById(R.id.vpContents);
		
		//Cancel Button
		Button cancelButton = dialogView.findViewById(R.id.btnCancel);
		// Cancel closes the dialog without calling onValueEdited, so the parent is not told about
		// any edit.
		cancelButton.setOnClickListener(v -> dismiss());
		
		//Dialog's contents setup
		setupDialogContents();
		
		//viewPager & Tab layout setup
		setupViewPager();
		
		// setupDialogContents must run before setupViewPager, because it sets mParameter and
		// mAvailableTabs, which the pager setup reads. If either method dismisses, the inflated
		// view is still returned.
		return dialogView;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// Subscribed only between onStart and onStop, so disconnection events that arrive while
		// the dialog is stopped are not delivered. The register/unregister pair has to stay
		// matched, because registering an object that is already registered makes EventBus throw.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
	
	// ****************************************************************************************************************************
	// Private methods
	// ****************************************************************************************************************************

	private void setupDialogContents()
	{
		// With no arguments the dialog closes before anything is set. mAvailableTabs then stays
		// null, so setupViewPager also dismisses and returns.
		if (getArguments() == null)
		{
			dismiss();
			return;
		}
		
		//Parameter
		mParameter = CUSTOM_NUMERIC_PARAMETER.valueOf(getArguments().getInt(Constants.BUNDLE_PARAMETER));
		
		// The subtitle is hidden for every setting.
		mSubTitleView.setVisibility(View.GONE);
		// The pager's layout params are edited in place. Only some cases change the height, and
		// the rest keep the height from the layout file.
		ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)mViewPager.getLayoutParams();
		
		// The decoded code must map to a constant, because a switch on a null enum throws
		// NullPointerException. A constant with no case here leaves mAvailableTabs null, and
		// setupViewPager then closes the dialog.
		switch(mParameter)
		{
			case MOTOR_MODE:
				mTitleView.setText(getString(R.string.settings_motor_mode));
				mAvailableTabs = AVAILABLE_TABS.PRESETS;

				lp.height = getResources().getDimensionPixelSize(R.dimen.dialog_contents_height_small);
				
				break;
			case ROTATION_DIRECTION:
				mTitleView.setText(getString(R.string.settings_rotation_direction));
				mAvailableTabs = AVAILABLE_TABS.PRESETS;
				
				lp.height = getResources().getDimensionPixelSize(R.dimen.dialog_contents_height_tiny);
				
				break;
			case MOTOR_PWM_FREQUENCY:
				mTitleView.setText(getString(R.string.settings_motor_pwm_frequency));
				mAvailableTabs = AVAILABLE_TABS.BOTH;
				
				break;
			case BRAKE_PWM_FREQUENCY:
				mTitleView.setText(getString(R.string.settings_brake_pwm_frequency));
				mAvailableTabs = AVAILABLE_TABS.BOTH;
				
				// Only this setting depends on orientation. In portrait the pager gets the xxlarge
				// height, and in landscape it keeps the layout's height. MOTOR_PWM_FREQUENCY
				// always keeps the layout's height.
				if (getActivity() != null)
				{
					int scrOrientation = getActivity().getResources().getConfiguration().orientation; // Get screen orientation
					
					if (scrOrientation == ORIENTATION_PORTRAIT)
					{
						lp.height = getResources().getDimensionPixelSize(R.dimen.dialog_contents_height_xxlarge);
					}
				}

				break;
			case MAX_FORWARD:
				mTitleView.setText(getString(R.string.settings_max_forward));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case MAX_REVERSE:
				mTitleView.setText(getString(R.string.settings_max_reverse));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case MAX_BRAKE:
				mTitleView.setText(getString(R.string.settings_max_brake));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case THROTTLE_BAND_GAP:
				mTitleView.setText(getString(R.string.settings_throttle_band_gap));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case DRAG_BRAKE:
				mTitleView.setText(getString(R.string.settings_drag_brake));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case INITIAL_BRAKE:
				mTitleView.setText(getString(R.string.settings_initial_brake));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case PUNCH_1:
				mTitleView.setText(getString(R.string.settings_punch_1));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case PUNCH_2:
				mTitleView.setText(getString(R.string.settings_punch_2));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case PUNCH_SWITCH:
				mTitleView.setText(getString(R.string.settings_punch_switch));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case CUTOFF_TIMEOUT:
				mTitleView.setText(getString(R.string.settings_cutoff_timeout));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case CUTOFF_VOLTAGE:
				mTitleView.setText(getString(R.string.settings_cutoff_voltage));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case CUTOFF_LIMIT:
				mTitleView.setText(getString(R.string.settings_cutoff_limit));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case PROTECTION_OFF_TIMEOUT:
				mTitleView.setText(getString(R.string.settings_protection_off_timeout));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case PROTECTION_MIN_VOLTAGE:
				mTitleView.setText(getString(R.string.settings_protection_min_voltage));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case PROTECTION_MAX_TEMPERATURE:
				mTitleView.setText(getString(R.string.settings_protection_max_temperature));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case PROTECTION_LIMIT:
				mTitleView.setText(getString(R.string.settings_protection_limit));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case BOOST_TIMING_ADVANCE:
				mTitleView.setText(getString(R.string.settings_boost_timing_advance));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case BOOST_SPEED:
				mTitleView.setText(getString(R.string.settings_boost_speed));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case BOOST_START:
				mTitleView.setText(getString(R.string.settings_boost_start));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case TURBO_TIMING_ADVANCE:
				mTitleView.setText(getString(R.string.settings_turbo_timing_advance));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case TURBO_DELAY:
				mTitleView.setText(getString(R.string.settings_turbo_delay));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case TURBO_ENGAGE:
				mTitleView.setText(getString(R.string.settings_turbo_engage));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case TURBO_DISENGAGE:
				mTitleView.setText(getString(R.string.settings_turbo_disengage));
				mAvailableTabs = AVAILABLE_TABS.MANUAL;
				
				break;
			case POWER_MODE:
				mTitleView.setText(getString(R.string.settings_power_mode));
				mAvailableTabs = AVAILABLE_TABS.PRESETS;
				
				lp.height = getResources().getDimensionPixelSize(R.dimen.dialog_contents_height_small);
				
				break;
			case BLE_CONNECTION_MODE:
				mTitleView.setText(getString(R.string.preferences_ble_connection_mode));
				mAvailableTabs = AVAILABLE_TABS.PRESETS;
				
				lp.height = getResources().getDimensionPixelSize(R.dimen.dialog_contents_height_tiny);
				
				break;
			case TEMPERATURE_UNITS:
				mTitleView.setText(getString(R.string.preferences_temperature_units));
				mAvailableTabs = AVAILABLE_TABS.PRESETS;
				
				lp.height = getResources().getDimensionPixelSize(R.dimen.dialog_contents_height_tiny);
				
				break;
		}
		
		// Setting the params back makes the view lay itself out again with the new height.
		// Changing lp alone would not request a layout pass.
		mViewPager.setLayoutParams(lp);
	}
	
	private void setupViewPager()
	{
		// Guards the case where setupDialogContents found no arguments or matched no case.
		if (getArguments() == null || mAvailableTabs == null)
		{
			dismiss();
			return;
		}

		//Parameter's initial value
		mInitialValue = getArguments().getFloat(BUNDLE_INITIAL_VALUE);

		// The child FragmentManager nests the tab fragments inside this dialog, which makes this
		// dialog their parent fragment.
		DialogPagerAdapter dialogPagerAdapter = new DialogPagerAdapter(getChildFragmentManager());
		
		// The presets and manual tabs get the initial value to display. The description tab only
		// needs the setting. For example, MOTOR_PWM_FREQUENCY maps to BOTH and gets three pages:
		// presets, manual and description.
		switch (mAvailableTabs)
		{
			case PRESETS:
				DialogPresetsTabFragment dialogPresetsTabFragment = new DialogPresetsTabFragment();
				dialogPresetsTabFragment.setParameter(mParameter);
				dialogPresetsTabFragment.setCurrentValue(mInitialValue);
				dialogPagerAdapter.addFragment(dialogPresetsTabFragment, getString(R.string.dialog_tab_presets));
				
				DialogDescriptionTabFragment dialogDescriptionTabFragment = new DialogDescriptionTabFragment();
				dialogDescriptionTabFragment.setParameter(mParameter);
				dialogPagerAdapter.addFragment(dialogDescriptionTabFragment, getString(R.string.dialog_tab_description));
				
				break;
			case MANUAL:
				DialogManualTabFragment dialogManualTabFragment = new DialogManualTabFragment();
				dialogManualTabFragment.setParameter(mParameter);
				dialogManualTabFragment.setCurrentValue(mInitialValue);
				dialogPagerAdapter.addFragment(dialogManualTabFragment, getString(R.string.dialog_tab_manual));
				
				DialogDescriptionTabFragment dialogDescriptionTabFragment1 = new DialogDescriptionTabFragment();
				dialogDescriptionTabFragment1.setParameter(mParameter);
				dialogPagerAdapter.addFragment(dialogDescriptionTabFragment1, getString(R.string.dialog_tab_description));
				
				break;
			case BOTH:
				DialogPresetsTabFragment presetsTabFragment = new DialogPresetsTabFragment();
				presetsTabFragment.setParameter(mParameter);
				presetsTabFragment.setCurrentValue(mInitialValue);
				dialogPagerAdapter.addFragment(presetsTabFragment, getString(R.string.dialog_tab_presets));
				
				DialogManualTabFragment manualTabFragment = new DialogManualTabFragment();
				manualTabFragment.setParameter(mParameter);
				manualTabFragment.setCurrentValue(mInitialValue);
				dialogPagerAdapter.addFragment(manualTabFragment, getString(R.string.dialog_tab_manual));
				
				DialogDescriptionTabFragment descriptionTabFragment = new DialogDescriptionTabFragment();
				descriptionTabFragment.setParameter(mParameter);
				dialogPagerAdapter.addFragment(descriptionTabFragment, getString(R.string.dialog_tab_description));
				
				break;
		}

		// The current value is reset so that an apply without any edit compares equal and leaves
		// the parent untouched.
		mCurrentValue = mInitialValue;
		
		mViewPager.setAdapter(dialogPagerAdapter);
		mTabLayout.setupWithViewPager(mViewPager);
	}
	
	// ****************************************************************************************************************************
	// Callbacks from dialog contents
	// ****************************************************************************************************************************

	@Override
	public void onValueEdited(float value, boolean applied)
	{
		// With applied false the value is only recorded and the dialog stays open. With applied
		// true the dialog always closes, and the parent is notified only if the value differs
		// exactly from the initial float. The parent must implement IUpdateNumericParameter, or
		// the cast throws. When there is no parent fragment, nobody is told.
		mCurrentValue = value;
		
		if (applied)
		{
			// For example, with an initial value of 12.5f and an applied value of 12.5f, the
			// dialog closes and the parent is not called.
			if (mCurrentValue != mInitialValue)
			{
				//Inform our parent fragment its parameter has been updated
				if (getParentFragment() != null)
				{
					((IUpdateNumericParameter)getParentFragment()).onValueUpdated(mCurrentValue);
				}
			}
			
			dismiss();
		}
	}
	
	// ****************************************************************************************************************************
	// Eventbus subscribers
	// ****************************************************************************************************************************

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onControllerStateChangedEvent(StateChangedEvent.ControllerStateChangedEvent event)
	{
		// Events are delivered on the main thread, so dismiss() runs on the UI thread. A
		// disconnection closes the dialog without telling the parent about any pending edit.
		if (!event.isConnected())
		{
			dismiss();
		}
	}
	
	// ****************************************************************************************************************************
	// This is used to update our parent fragment when the user has edited the parameter
	// ****************************************************************************************************************************
	
	public interface IUpdateNumericParameter
	{
		/**
		 * The parent fragment implements this to receive an applied value that differs from the
		 * initial one. The call comes just before the dialog dismisses itself.
		 */
		void onValueUpdated(float value);
	}
}
