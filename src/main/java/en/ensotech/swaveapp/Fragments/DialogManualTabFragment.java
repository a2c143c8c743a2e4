/*
 * Lets the user set one numeric parameter either by dragging a discrete seek bar or by typing into
 * a text field, and keeps the two in step. initialize picks the units, end labels and bar range
 * from mParameter; updateValue writes a value to both widgets. Bar moves made by the user are
 * turned back into a value through mSeekMultiplier and passed on at once. Typed text is committed
 * by the Done action or Enter, by a touch outside the field, or by the dialog's click; it is then
 * parsed, clamped and written back to both widgets. mShownText lets unchanged text resend
 * mCurrentValue instead of a rounded reading of it.
 */
package en.ensotech.swaveapp.Fragments;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.Formatter;
import en.ensotech.swaveapp.Managers.PreferencesManager;
import en.ensotech.swaveapp.R;
import en.ensotech.swaveapp.Repository;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class DialogManualTabFragment extends AbstractDialogTabFragment implements DiscreteSeekBar.OnProgressChangeListener, TextView.OnEditorActionListener, View.OnTouchListener {
    protected EditText mValueView;
    private DiscreteSeekBar mSeekBar;
    /**
     * The bar only holds integers, so values with one decimal are scaled by this factor. It stays
     * 1 for every parameter except the two voltages, where it becomes 10 and 7.4 V sits at
     * progress 74.
     */
    private int mSeekMultiplier = 1;
    private static final int PRECISION_1_MULTIPLIER = 10;
    /**
     * The text as last written from mCurrentValue. It is rounded (49.5 % shows as "50"), so text
     * left as it is must not be parsed back in place of the value.
     */
    private String mShownText;


    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_dialog_manual_tab, container, false);
    }

    @Override
    protected boolean initialize(View v) {
        mSeekBar = v.findViewById(R.id.seekBar);
        mSeekBar.setOnProgressChangeListener(this);

        mValueView = v.findViewById(R.id.etValue);
        mValueView.setOnEditorActionListener(this);

        // The listener on the root view lets a tap anywhere outside the field commit the typed
        // text (see onTouch).
        v.setOnTouchListener(this);

        TextView tvUnits = v.findViewById(R.id.tvUnits);
        TextView tvBarMin = v.findViewById(R.id.tvBarMin);
        TextView tvBarMax = v.findViewById(R.id.tvBarMax);

        switch (mParameter) {
            case MOTOR_PWM_FREQUENCY:
                tvUnits.setText(getString(R.string.units_hz));
                // The two end labels and the bar bounds come from the 8K and 32K enum constants,
                // so the bar spans exactly that range in Hz.
                tvBarMin.setText(Formatter.intToStringThousandsK(ControllerData.MOTOR_PWM_FREQUENCY.MOTOR_PWM_8K.getInt()));
                tvBarMax.setText(Formatter.intToStringThousandsK(ControllerData.MOTOR_PWM_FREQUENCY.MOTOR_PWM_32K.getInt()));
                mSeekBar.setMin(ControllerData.MOTOR_PWM_FREQUENCY.MOTOR_PWM_8K.getInt());
                mSeekBar.setMax(ControllerData.MOTOR_PWM_FREQUENCY.MOTOR_PWM_32K.getInt());
                break;

            case BRAKE_PWM_FREQUENCY:
                tvUnits.setText(getString(R.string.units_hz));
                tvBarMin.setText(Formatter.intToString(ControllerData.BRAKE_PWM_FREQUENCY.BRAKE_PWM_500.getInt()));
                tvBarMax.setText(Formatter.intToStringThousandsK(ControllerData.BRAKE_PWM_FREQUENCY.BRAKE_PWM_32K.getInt()));
                mSeekBar.setMin(ControllerData.BRAKE_PWM_FREQUENCY.BRAKE_PWM_500.getInt());
                mSeekBar.setMax(ControllerData.BRAKE_PWM_FREQUENCY.BRAKE_PWM_32K.getInt());
                break;

            case MAX_FORWARD:
            case MAX_REVERSE:
            case MAX_BRAKE:
            case THROTTLE_BAND_GAP:
            case DRAG_BRAKE:
            case INITIAL_BRAKE:
            case PUNCH_1:
            case PUNCH_2:
            case PUNCH_SWITCH:
            case CUTOFF_LIMIT:
            case PROTECTION_LIMIT:
            case BOOST_TIMING_ADVANCE:
            case BOOST_SPEED:
            case BOOST_START:
            case TURBO_TIMING_ADVANCE:
            case TURBO_ENGAGE:
            case TURBO_DISENGAGE:
                tvUnits.setText("%");
                tvBarMin.setText(Formatter.intToString(ControllerData.PERCENTS_MIN));
                tvBarMax.setText(Formatter.intToString(ControllerData.PERCENTS_MAX));
                mSeekBar.setMin(ControllerData.PERCENTS_MIN);
                mSeekBar.setMax(ControllerData.PERCENTS_MAX);
                break;

            case CUTOFF_TIMEOUT:
            case PROTECTION_OFF_TIMEOUT:
                tvUnits.setText(getString(R.string.units_ms));
                tvBarMin.setText(Formatter.intToString(ControllerData.TIMEOUT_MIN));
                tvBarMax.setText(Formatter.intToString(ControllerData.TIMEOUT_MAX));
                mSeekBar.setMin(ControllerData.TIMEOUT_MIN);
                mSeekBar.setMax(ControllerData.TIMEOUT_MAX);
                break;

            case CUTOFF_VOLTAGE:
            case PROTECTION_MIN_VOLTAGE:
                tvUnits.setText(getString(R.string.units_v));
                tvBarMin.setText(Formatter.floatToStringPrecision1(ControllerData.VOLTAGE_DIS));
                tvBarMax.setText(Formatter.floatToStringPrecision1(ControllerData.VOLTAGE_MAX));
                // The multiplier is set before setMin and setMax so that both bounds are in tenths
                // of a volt; the cast truncates the scaled float.
                mSeekMultiplier = PRECISION_1_MULTIPLIER;
                mSeekBar.setMin((int) (ControllerData.VOLTAGE_DIS * mSeekMultiplier));
                mSeekBar.setMax((int) (ControllerData.VOLTAGE_MAX * mSeekMultiplier));
                break;

            case PROTECTION_MAX_TEMPERATURE:
                // The temperature range is kept in Celsius and converted to the chosen units, then
                // rounded, so the bar, the labels and the typed value all work in display units.
                PreferencesManager.TEMPERATURE_UNITS units = Repository.getInstance().getTemperatureUnits();
                tvUnits.setText(Formatter.temperatureUnitsString(units));
                tvBarMin.setText(Formatter.celsiusToUnitsTemperatureString(ControllerData.PROTECTION_TEMPERATURE_MIN, units));
                tvBarMax.setText(Formatter.celsiusToUnitsTemperatureString(ControllerData.PROTECTION_TEMPERATURE_MAX, units));
                mSeekBar.setMin(Math.round(Formatter.celsiusToUnitsTemperature(ControllerData.PROTECTION_TEMPERATURE_MIN, units)));
                mSeekBar.setMax(Math.round(Formatter.celsiusToUnitsTemperature(ControllerData.PROTECTION_TEMPERATURE_MAX, units)));
                break;

            case TURBO_DELAY:
                tvUnits.setText(getString(R.string.units_ms));
                tvBarMin.setText(Formatter.intToString(ControllerData.TURBO_DELAY_MIN));
                tvBarMax.setText(Formatter.intToString(ControllerData.TURBO_DELAY_MAX));
                mSeekBar.setMin(ControllerData.TURBO_DELAY_MIN);
                mSeekBar.setMax(ControllerData.TURBO_DELAY_MAX);
                break;

            default:
                // Parameters without a numeric layout here make initialize report false.
                return false;
        }
        return true;
    }

    @Override
    protected void updateValue(float value) {
        updateBarValue(value);
        updateTextValue(value);
    }

    private void updateBarValue(float value) {
        // With multiplier 10, 12.3 V gives progress 123; rounding rather than casting keeps a
        // float product just under 123 from dropping to 122.
        int progress = Math.round(value * mSeekMultiplier);
        mSeekBar.setProgress(progress);
    }

    private void updateTextValue(float value) {
        switch (mParameter) {
            case MOTOR_PWM_FREQUENCY:
            case BRAKE_PWM_FREQUENCY:
            case MAX_FORWARD:
            case MAX_REVERSE:
            case MAX_BRAKE:
            case THROTTLE_BAND_GAP:
            case DRAG_BRAKE:
            case INITIAL_BRAKE:
            case PUNCH_1:
            case PUNCH_2:
            case PUNCH_SWITCH:
            case CUTOFF_LIMIT:
            case PROTECTION_LIMIT:
            case BOOST_TIMING_ADVANCE:
            case BOOST_SPEED:
            case BOOST_START:
            case TURBO_TIMING_ADVANCE:
            case TURBO_ENGAGE:
            case TURBO_DISENGAGE:
            case CUTOFF_TIMEOUT:
            case PROTECTION_OFF_TIMEOUT:
            case PROTECTION_MAX_TEMPERATURE:
            case TURBO_DELAY:
                // Whole-valued parameters are shown rounded, so 49.5 is written as "50" while
                // mCurrentValue can still hold 49.5.
                mValueView.setText(Formatter.intToString(Math.round(value)));
                break;

            case CUTOFF_VOLTAGE:
            case PROTECTION_MIN_VOLTAGE:
                // Voltages keep one decimal to match the tenths used by the bar.
                mValueView.setText(Formatter.floatToStringPrecision1(value));
                break;
        }
        // The text is read back after formatting, so the comparison in parseTextValue is against
        // exactly what the field showed.
        mShownText = mValueView.getText().toString();
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        if (fromUser) {

            // Progress is divided back by the multiplier: progress 74 with multiplier 10 gives
            // 7.4.
            float newValue = (float) seekBar.getProgress() / mSeekMultiplier;

            switch (mParameter) {
                case CUTOFF_VOLTAGE:
                case PROTECTION_MIN_VOLTAGE:
                    // The bar starts at VOLTAGE_DIS, so positions between VOLTAGE_DIS and
                    // VOLTAGE_MIN are not kept; the value is set to VOLTAGE_DIS and the thumb is
                    // moved back to match it.
                    if (newValue < ControllerData.VOLTAGE_MIN) { // Values below 3.2 snap to zero
                        newValue = ControllerData.VOLTAGE_DIS;
                        updateBarValue(newValue);
                    }
                    break;
            }

            // The text is refreshed before sending so the field and mShownText match the value
            // sent; live bar changes always go out with applied false.
            updateTextValue(newValue);
            sendUpdatedValue(newValue, false);
        }
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // IME actions can arrive with a null event, so the Done check stands on its own; the
        // hardware Enter case acts only on key down without Shift.
        if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                (event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                        !event.isShiftPressed())) {
            // Focus is cleared and the keyboard hidden before parsing; returning true consumes the
            // action.
            clearInputFocus();
            parseTextValue(false);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only a press that starts while the field has focus can commit, and the point is tested
        // against the field's visible rectangle, so taps inside the field are left alone.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && mValueView.isFocused()) {
            Rect r = new Rect();
            mValueView.getGlobalVisibleRect(r);
            if (!r.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                clearInputFocus();
                parseTextValue(false);
            }
        }
        // Returning false lets the touch go on to the view's other handlers.
        return false;
    }

    private void clearInputFocus() {
        mValueView.clearFocus();
        // The system service can be null, in which case only the focus is cleared.
        InputMethodManager imm = (InputMethodManager) mValueView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mValueView.getWindowToken(), 0);
        }
    }

    private void parseTextValue(boolean applied) {
        // Text the user has not changed keeps the value it was written from, unrounded
        if (mValueView.getText().toString().equals(mShownText)) {
            sendUpdatedValue(mCurrentValue, applied);
            return;
        }

        // Starting from mCurrentValue means unparseable text, such as an empty field, resends the
        // current value and rewrites the field with it.
        float value = mCurrentValue;

        // The default locale decides the decimal separator, so "7,4" reads as 7.4 in a comma
        // locale; parse reads a leading number and ignores trailing text, so "7.4V" gives 7.4.
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
        try {
            value = format.parse(mValueView.getText().toString()).floatValue();

            value = correctParsedValue(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Writing the corrected value back replaces out-of-range text with the clamped number and
        // also resets mShownText.
        updateValue(value);
        sendUpdatedValue(value, applied);
    }

    private float correctParsedValue(float value) {
        // The bounds are taken back from the bar in display units, for example a bar maximum of
        // progress 168 with multiplier 10 gives 16.8.
        float minValue = (float) mSeekBar.getMin() / mSeekMultiplier;
        float maxValue = (float) mSeekBar.getMax() / mSeekMultiplier;

        switch (mParameter) {
            case CUTOFF_VOLTAGE:
            case PROTECTION_MIN_VOLTAGE:
                if (value < ControllerData.VOLTAGE_MIN) { // Values below 3.2 snap to the minimum
                    return minValue;
                } else if (value <= maxValue) {
                    return value;
                } else {
                    return maxValue;
                }
        }

        // For all other parameters a typed value below the bar minimum becomes the minimum and one
        // above the maximum becomes the maximum.
        if (value < minValue) {
            return minValue;
        } else if (value <= maxValue) {
            return value;
        } else {
            return maxValue;
        }
    }

    /**
     * The dialog's click commits the typed text and sends it with applied set to true.
     */
    @Override
    public void onClick(View view) {
        clearInputFocus();
        parseTextValue(true);
    }
}
