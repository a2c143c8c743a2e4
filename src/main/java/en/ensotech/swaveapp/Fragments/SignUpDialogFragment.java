/*
 * Shows a modal dialog in which the user enters a sign-up confirmation code, checks it locally,
 * then asks RestController to confirm the sign-up for the email passed in its arguments. The
 * builder creates the fragment through the FragmentManager's factory, with the email and an expiry
 * timeout as arguments. While the dialog is started, a main-thread Handler keeps reposting a
 * runnable that shows the remaining seconds and dismisses the dialog when the timeout is reached.
 * A sticky EventBus subscription, active between onStart and onStop, receives the success event
 * and notifies the host activity through IConfirmSignUp.
 */
package en.ensotech.swaveapp.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import en.ensotech.swaveapp.BusEvents.RestRequestEvent;
import en.ensotech.swaveapp.Constants;
import en.ensotech.swaveapp.Controllers.RestController;
import en.ensotech.swaveapp.Formatter;
import en.ensotech.swaveapp.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignUpDialogFragment extends DialogFragment implements View.OnTouchListener,
        TextView.OnEditorActionListener, TextWatcher {

    /**
     * Tag the builder uses when it adds the dialog to the FragmentManager.
     */
    private static final String TAG_SIGN_UP_DIALOG_FRAGMENT = "SignUpDialogFragmentTag";

    /**
     * Main-looper handler, so the countdown runnable can update the prompt view directly.
     */
    private Handler mUpdaterHandler = new Handler(Looper.getMainLooper());
    private Runnable mPromptUpdater;
    private TextView mPromptView;
    private View mFocusPuller;
    private TextInputLayout mCodeLayout;
    private TextInputEditText mCodeView;

    private int mExpiringTimeout;
    /**
     * The nanoTime at which the countdown began; it is kept across recreation through the saved
     * state, so a rotation does not restart the timer.
     */
    private long mCountdownStartTime;


    /**
     * The host activity must implement this; onRestSuccessEvent casts the activity to it.
     */
    public interface IConfirmSignUp {
        void onSignUpConfirmed();
    }


    public static SignUpDialogBuilder createBuilder(FragmentManager fragmentManager) {
        return new SignUpDialogBuilder(fragmentManager);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog without a title bar; a tap outside it does not close it and discard the typed
        // code.
        Dialog dialog = new Dialog(requireContext());
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up_dialog, container, false);

        TextView dialogTitle = view.findViewById(R.id.tvDialogTitle);
        dialogTitle.setText(getString(R.string.title_confirm_sign_up));
        TextView dialogSubTitle = view.findViewById(R.id.tvDialogSubTitle);
        dialogSubTitle.setVisibility(View.GONE);

        // Background area whose touches go to onTouch and which takes focus when input focus is
        // cleared.
        mFocusPuller = view.findViewById(R.id.ltSignUpDialogTouch);
        mFocusPuller.setOnTouchListener(this);

        mPromptView = view.findViewById(R.id.tvSignUpPrompt);

        mCodeLayout  = view.findViewById(R.id.ilSignUpCode);
        mCodeView = view.findViewById(R.id.etSignUpCode);
        mCodeView.addTextChangedListener(this);
        // The single code field both clears errors when edited and submits the form from the
        // keyboard.
        mCodeView.setOnEditorActionListener(this);

        Button btnApply = view.findViewById(R.id.btnApply);
        btnApply.setOnClickListener(v -> {
            clearInputFocus(v);
            applyData();
        });

        Button btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(v -> {
            clearInputFocus(v);
            dismiss();
        });

        // A new dialog takes its timeout from the arguments and starts counting now; a recreated
        // one restores both values from the saved state.
        if (savedInstanceState == null) initialize();
        else {
            mExpiringTimeout = savedInstanceState.getInt(Constants.BUNDLE_EXPIRING_TIMEOUT);
            mCountdownStartTime = savedInstanceState.getLong(Constants.BUNDLE_COUNTDOWN_START_TIME);
        }

        // Placeholder text until the updater posted in onStart shows the actual remaining time.
        mPromptView.setText(String.format(getString(R.string.auth_sign_up_prompt),
                Formatter.secondsToTimeString(mExpiringTimeout)));

        return view;
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(Constants.BUNDLE_EXPIRING_TIMEOUT, mExpiringTimeout);
        outState.putLong(Constants.BUNDLE_COUNTDOWN_START_TIME, mCountdownStartTime);
    }


    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        // Example with a 120-second timeout: 45.9e9 ns after the start, the elapsed time truncates
        // to 45, so the prompt shows 75 seconds and the runnable reposts itself; at 120 or more,
        // it shows zero, dismisses and stops reposting.
        mPromptUpdater = () -> {
            double timeFromStart = System.nanoTime() - mCountdownStartTime;
            int elapsedTime = (int)(timeFromStart / Math.pow(10, 9));
            if (elapsedTime < mExpiringTimeout) {
                mPromptView.setText(String.format(getString(R.string.auth_sign_up_prompt),
                        Formatter.secondsToTimeString(mExpiringTimeout - elapsedTime)));
                mUpdaterHandler.postDelayed(mPromptUpdater, Constants.TEXT_UPDATE_TIMEOUT);
            }
            else {
                mPromptView.setText(String.format(getString(R.string.auth_sign_up_prompt),
                        Formatter.secondsToTimeString(0)));
                dismiss();
            }
        };

        mUpdaterHandler.post(mPromptUpdater);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Removing callbacks ends the loop while stopped; the next onStart resumes from the stored
        // start time, so the time spent stopped still counts.
        mUpdaterHandler.removeCallbacks(mPromptUpdater);
        EventBus.getDefault().unregister(this);
    }


    private void initialize() {
        // Missing arguments close the dialog; the timeout then stays 0, so the updater's first run
        // would also dismiss.
        if (getArguments() == null) {
            dismiss();
            return;
        }

        mExpiringTimeout = getArguments().getInt(Constants.ARG_EXPIRING_TIMEOUT);
        mCountdownStartTime = System.nanoTime();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Clears focus and hides the keyboard only when a press lands outside the focused text
        // field; false is always returned, so the touch is not consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getDialog() != null) {
            View viewWithFocus = getDialog().getCurrentFocus();
            if (!(viewWithFocus instanceof EditText)) return false;

            Rect outRect = new Rect();
            viewWithFocus.getGlobalVisibleRect(outRect);
            if (!outRect.contains((int)event.getRawX(), (int)event.getRawY()))
                clearInputFocus(viewWithFocus);
        }

        return false;
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The layout's custom action id or the standard Done action submits the code as Apply
        // does; any other action is left to default handling.
        if (actionId == getResources().getInteger(R.integer.action_confirm_sign_up)
                || actionId == EditorInfo.IME_ACTION_DONE) {
            clearInputFocus(v);
            applyData();
            return true;
        }
        return false;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit to the code clears its error at once.
        resetErrors();
    }


    @Override
    public void afterTextChanged(Editable s) { }


    private void clearInputFocus(View v) {
        // Moving focus to the background view takes it off the edit field before the keyboard is
        // hidden through the view's window token.
        mFocusPuller.requestFocus();
        Context context = v.getContext();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * An empty code is reported before a code with a space, so only one message shows at a time;
     * any code that is not empty and has no space is sent to the server.
     */
    private void applyData() {
        String code = mCodeView.getText() != null ? mCodeView.getText().toString() : "";

        boolean isValidData = true;
        View dataErrorView = null;

        resetErrors();

        if (TextUtils.isEmpty(code)) {
            mCodeLayout.setError(getString(R.string.typing_error_field_required));
            dataErrorView = mCodeLayout;
            isValidData = false;
        }
        else  if (code.contains(" ")) {
            mCodeLayout.setError(getString(R.string.typing_error_invalid_code));
            dataErrorView = mCodeLayout;
            isValidData = false;
        }

        // On failure, focus moves to the code layout and no request is made.
        if (!isValidData && dataErrorView != null) {
            dataErrorView.requestFocus();
            return;
        }

        // An empty email is used only without an argument bundle; otherwise the stored value,
        // possibly null, is passed on.
        String email = "";
        if (getArguments() != null)
            email = getArguments().getString(Constants.ARG_EMAIL);

        // The outcome is not returned; it arrives later as a RestSuccessEvent handled by
        // onRestSuccessEvent.
        RestController.getInstance().confirmSignUp(email, code);
    }


    private void resetErrors() {
        // Turning error mode off after clearing the message also hides the error line in the
        // layout.
        if (mCodeLayout.getError() != null) {
            mCodeLayout.setError(null);
            mCodeLayout.setErrorEnabled(false);
        }
    }


    /**
     * Being sticky, a success posted while the dialog was stopped is delivered when onStart
     * registers again. Only the SIGN_UP type is acted on; others are ignored and stay sticky.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onRestSuccessEvent(RestRequestEvent.RestSuccessEvent successEvent) {
        switch(successEvent.getRequestType()) {

            case SIGN_UP:
                if (getActivity() != null)
                    ((IConfirmSignUp)getActivity()).onSignUpConfirmed();
                dismiss();
                // Removing the sticky event stops it from being delivered to a later registration.
                EventBus.getDefault().removeStickyEvent(RestRequestEvent.RestSuccessEvent.class);
                break;
        }
    }


    /**
     * Holds the email and timeout until show() builds a new fragment with them as its arguments.
     */
    public static class SignUpDialogBuilder {
        private final FragmentManager mManager;
        private String mEmail;
        private int mExpiringTimeout;


        public SignUpDialogBuilder(FragmentManager fragmentManager) {
            this.mManager = fragmentManager;
        }


        public SignUpDialogBuilder setEmail(String email) {
            this.mEmail = email;
            return this;
        }


        public SignUpDialogBuilder setExpiringTimeout(int expiringTimeout) {
            this.mExpiringTimeout = expiringTimeout;
            return this;
        }


        public void show() {
            ClassLoader classLoader = SignUpDialogFragment.class.getClassLoader();
            if (classLoader == null)
                throw new IllegalStateException("Class loader is not available");

            // Using the FragmentManager's factory creates the fragment the same way as on
            // recreation; the arguments set here are later read by initialize and applyData.
            DialogFragment dialogFragment = (DialogFragment) mManager.getFragmentFactory()
                    .instantiate(classLoader, SignUpDialogFragment.class.getName());
            dialogFragment.setArguments(prepareArguments());
            dialogFragment.show(mManager, TAG_SIGN_UP_DIALOG_FRAGMENT);
        }


        /**
         * Both keys are always written, so the email is null and the timeout 0 when their setters
         * were not called.
         */
        private Bundle prepareArguments() {
            Bundle parameters = new Bundle();
            parameters.putString(Constants.ARG_EMAIL, mEmail);
            parameters.putInt(Constants.ARG_EXPIRING_TIMEOUT, mExpiringTimeout);
            return parameters;
        }
    }
}
