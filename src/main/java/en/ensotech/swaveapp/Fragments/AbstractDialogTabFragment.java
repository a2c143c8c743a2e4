/*
 * Base class for tabs inside a parent dialog that edits one numeric parameter, where every tab
 * shows the same value in its own way. Subclasses inflate their view, wire widgets in initialize
 * and redraw in updateValue, while this class keeps the parameter and current value across
 * recreation and routes edits to the parent through IEditNumericParameter. A change made in one
 * tab without applying is copied into the sibling tabs so they stay in step.
 */
package en.ensotech.swaveapp.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.util.List;

import en.ensotech.swaveapp.Constants;
import en.ensotech.swaveapp.R;

public abstract class AbstractDialogTabFragment extends Fragment implements View.OnClickListener {
    private static final String BUNDLE_CURRENT_VALUE = "CurrentValue";

    protected CustomNumericParameterFragment.CUSTOM_NUMERIC_PARAMETER mParameter;
    protected float mCurrentValue;
    /**
     * Stays false until initialize succeeds, so setCurrentValue before the view exists only stores
     * the value and onCreateView draws it later.
     */
    private boolean mInitialized = false;

    public void setParameter(CustomNumericParameterFragment.CUSTOM_NUMERIC_PARAMETER param) {
        this.mParameter = param;
    }

    public void setCurrentValue(float value) {
        this.mCurrentValue = value;
        if (mInitialized)
            updateValue(mCurrentValue);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container);

        if (savedInstanceState != null) {
            // Saved state overrides any parameter and value set before recreation; the enum is
            // rebuilt from the integer written in onSaveInstanceState.
            mParameter = CustomNumericParameterFragment.CUSTOM_NUMERIC_PARAMETER.valueOf(savedInstanceState.getInt(Constants.BUNDLE_PARAMETER));
            mCurrentValue = savedInstanceState.getFloat(BUNDLE_CURRENT_VALUE);
        }

        if (initialize(view)) {
            updateValue(mCurrentValue);
            mInitialized = true;
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager resumes only the tab on screen, so Apply goes to the tab the user sees
        if (getParentFragment() != null && getParentFragment().getView() != null) {
            Button apply = getParentFragment().getView().findViewById(R.id.btnApply);
            apply.setOnClickListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // setParameter must have been called before state is saved, because mParameter is read
        // here unconditionally.
        outState.putInt(Constants.BUNDLE_PARAMETER, mParameter.getInt());
        outState.putFloat(BUNDLE_CURRENT_VALUE, mCurrentValue);
    }

    /**
     * The parent fragment must implement IEditNumericParameter for the cast below. When
     * applied is false, the value is also pushed to every other tab.
     */
    protected void sendUpdatedValue(float value, boolean applied) {
        mCurrentValue = value;
        if (getParentFragment() != null) {
            ((IEditNumericParameter) getParentFragment()).onValueEdited(mCurrentValue, applied);
            if (!applied) {
                List<Fragment> fragments = getParentFragment().getChildFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    // Skipping this tab avoids setting its own value again; siblings go through
                    // setCurrentValue, which redraws only those already initialized.
                    if (fragment instanceof AbstractDialogTabFragment && fragment != this)
                        ((AbstractDialogTabFragment) fragment).setCurrentValue(value);
                }
            }

        }
    }

    protected abstract View inflateView(LayoutInflater inflater, ViewGroup container);

    protected abstract boolean initialize(View root);

    protected abstract void updateValue(float value);

    public interface IEditNumericParameter {
        void onValueEdited(float value, boolean applied);
    }

}
