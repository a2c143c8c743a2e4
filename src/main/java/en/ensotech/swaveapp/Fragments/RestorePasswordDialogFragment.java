/*
 * Shows a modal dialog in which the user enters a restore code and a new password twice, checks
 * the input locally, then asks RestController to confirm the password restore for the email passed
 * in its arguments. A builder creates the fragment through the FragmentManager's factory and
 * stores the email and an expiry timeout in its argument bundle. While the dialog is started, a
 * main-thread Handler keeps reposting a runnable that rewrites the prompt with the remaining
 * seconds and dismisses the dialog when time runs out. Success comes back through a sticky
 * EventBus subscription, active between onStart and onStop, which calls the host activity's
 * IConfirmRestorePassword callback.
 */
package en.ensotech.swaveapp.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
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
import androidx.constraintlayout.widget.ConstraintLayout;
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

public class RestorePasswordDialogFragment extends DialogFragment implements View.OnTouchListener,
        TextView.OnEditorActionListener, TextWatcher {

    /**
     * Tag under which the builder's show() adds the dialog to the FragmentManager.
     */
    private static final String TAG_RESTORE_PASSWORD_DIALOG_FRAGMENT = "RestorePasswordDialogFragmentTag";

    /**
     * Bound to the main looper so the prompt updater runs on the UI thread and can change views
     * directly.
     */
    private Handler mUpdaterHandler = new Handler(Looper.getMainLooper());
    private Runnable mPromptUpdater;
    private TextView mPromptView;
    private View mFocusPuller;
    private TextInputLayout mCodeLayout;
    private TextInputEditText mCodeView;
    private TextInputLayout mPassword1Layout;
    private TextInputEditText mPassword1View;
    private TextInputLayout mPassword2Layout;
    private TextInputEditText mPassword2View;

    /**
     * Countdown length in seconds, read from the arguments on first creation and from the saved
     * state after recreation.
     */
    private int mExpiringTimeout;
    /**
     * System.nanoTime() value taken when the countdown first started; it is saved and restored
     * rather than reset, so a rotation continues the same countdown instead of restarting it.
     */
    private long mCountdownStartTime;


    /**
     * The hosting activity must implement this; onRestSuccessEvent casts the activity to it and
     * calls it after a successful restore.
     */
    public interface IConfirmRestorePassword {
        void onRestorePasswordConfirmed();
    }


    public static RestorePasswordDialogBuilder createBuilder(FragmentManager fragmentManager) {
        return new RestorePasswordDialogBuilder(fragmentManager);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain dialog without a title bar; a tap outside it does not close it, so a stray touch
        // cannot discard the typed code and passwords.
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
        View view = inflater.inflate(R.layout.fragment_restore_password_dialog, container, false);

        TextView dialogTitle = view.findViewById(R.id.tvDialogTitle);
        dialogTitle.setText(getString(R.string.title_restore_password));
        TextView dialogSubTitle = view.findViewById(R.id.tvDialogSubTitle);
        dialogSubTitle.setVisibility(View.GONE);

        // Touches on this background area are routed to onTouch, and clearInputFocus moves focus
        // here so that no text field keeps it.
        mFocusPuller = view.findViewById(R.id.ltRestorePasswordDialogTouch);
        mFocusPuller.setOnTouchListener(this);

        mPromptView = view.findViewById(R.id.tvRestorePrompt);

        mCodeLayout  = view.findViewById(R.id.ilRestoreCode);
        mCodeView = view.findViewById(R.id.etRestoreCode);
        // All three fields share this fragment as their TextWatcher, so editing any one of them
        // clears the errors on every field.
        mCodeView.addTextChangedListener(this);
        mPassword1Layout = view.findViewById(R.id.ilRestorePassword1);
        mPassword1View = view.findViewById(R.id.etRestorePassword1);
        mPassword1View.addTextChangedListener(this);
        mPassword2Layout = view.findViewById(R.id.ilRestorePassword2);
        mPassword2View = view.findViewById(R.id.etRestorePassword2);
        mPassword2View.addTextChangedListener(this);
        // Only the last field submits from the keyboard; the first two keep their default editor
        // actions.
        mPassword2View.setOnEditorActionListener(this);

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

        if (getActivity() != null && getActivity().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            //Change dialog size to medium on landscape mode
            View content = view.findViewById(R.id.ltDialogContents);
            // The cast requires the contents view to sit inside a ConstraintLayout; only its
            // height changes, to the medium dimension.
            ConstraintLayout.LayoutParams lParams = (ConstraintLayout.LayoutParams) content.getLayoutParams();
            lParams.height = getResources().getDimensionPixelSize(R.dimen.dialog_contents_height_medium);
            content.setLayoutParams(lParams);
        }

        // A fresh dialog starts a new countdown from its arguments; a recreated one takes the
        // timeout and the original start time from the saved state.
        if (savedInstanceState == null) initialize();
        else {
            mExpiringTimeout = savedInstanceState.getInt(Constants.BUNDLE_EXPIRING_TIMEOUT);
            mCountdownStartTime = savedInstanceState.getLong(Constants.BUNDLE_COUNTDOWN_START_TIME);
        }

        // Shows the full timeout only until onStart posts the updater, which at once replaces it
        // with the real remaining time.
        mPromptView.setText(String.format(getString(R.string.auth_restore_password_prompt),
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

        // Elapsed time is the nanosecond difference divided by 10^9 and truncated to whole
        // seconds; for example 2.7e9 ns gives 2, so with a 300-second timeout the prompt shows 298
        // seconds. While time remains, the runnable reposts itself after
        // Constants.TEXT_UPDATE_TIMEOUT; once the elapsed time reaches the timeout, it shows zero
        // and dismisses without reposting.
        mPromptUpdater = () -> {
            double timeFromStart = System.nanoTime() - mCountdownStartTime;
            int elapsedTime = (int)(timeFromStart / Math.pow(10, 9));
            if (elapsedTime < mExpiringTimeout) {
                mPromptView.setText(String.format(getString(R.string.auth_restore_password_prompt),
                        Formatter.secondsToTimeString(mExpiringTimeout - elapsedTime)));
                mUpdaterHandler.postDelayed(mPromptUpdater, Constants.TEXT_UPDATE_TIMEOUT);
            }
            else {
                mPromptView.setText(String.format(getString(R.string.auth_restore_password_prompt),
                        Formatter.secondsToTimeString(0)));
                dismiss();
            }
        };

        // Posted immediately rather than delayed, so the prompt is corrected as soon as the dialog
        // starts again, including the time spent stopped.
        mUpdaterHandler.post(mPromptUpdater);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Ends the self-reposting loop while stopped; after unregistering, success events only
        // arrive again, through their sticky copy, after the next onStart.
        mUpdaterHandler.removeCallbacks(mPromptUpdater);
        EventBus.getDefault().unregister(this);
    }


    private void initialize() {
        // Without arguments the dialog closes; mExpiringTimeout stays 0, so the first updater run
        // would also take the dismiss branch.
        if (getArguments() == null) {
            dismiss();
            return;
        }

        mExpiringTimeout = getArguments().getInt(Constants.ARG_EXPIRING_TIMEOUT);
        mCountdownStartTime = System.nanoTime();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a press that lands outside the currently focused text field clears its focus and
        // hides the keyboard; false is returned in every case, so the touch still reaches other
        // handlers.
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
        // Either the layout's custom action id or the standard Done action submits the form just
        // like the Apply button; any other action is left to default handling.
        if (actionId == getResources().getInteger(R.integer.action_confirm_restore_password)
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
        resetErrors();
    }


    @Override
    public void afterTextChanged(Editable s) { }


    private void clearInputFocus(View v) {
        // Focus moves to the touch area first, taking it from the edit field, and then the
        // keyboard is hidden using the view's window token.
        mFocusPuller.requestFocus();
        Context context = v.getContext();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * Checks the fields in a fixed order and stops at the first failure, so each attempt shows at
     * most one error: empty code, code with a space, empty first password, first password with a
     * space, empty second password, then unequal passwords. The second password needs no space
     * check, because it must equal the first, which already has none.
     */
    private void applyData() {
        String code = mCodeView.getText() != null ? mCodeView.getText().toString() : "";
        String password1 = mPassword1View.getText() != null ? mPassword1View.getText().toString() : "";
        String password2 = mPassword2View.getText() != null ? mPassword2View.getText().toString() : "";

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
        else if (TextUtils.isEmpty(password1)) {
            mPassword1Layout.setError(getString(R.string.typing_error_field_required));
            dataErrorView = mPassword1Layout;
            isValidData = false;
        }
        else if (password1.contains(" ")) {
            mPassword1Layout.setError(getString(R.string.typing_error_invalid_password));
            dataErrorView = mPassword1Layout;
            isValidData = false;
        }
        else if (TextUtils.isEmpty(password2)) {
            mPassword2Layout.setError(getString(R.string.typing_error_field_required));
            dataErrorView = mPassword2Layout;
            isValidData = false;
        }
        else if (!password2.equals(password1)) {
            mPassword2Layout.setError(getString(R.string.typing_error_unequal_passwords));
            dataErrorView = mPassword2Layout;
            isValidData = false;
        }

        // On failure, focus moves to the layout that holds the error and no request is sent.
        if (!isValidData && dataErrorView != null) {
            dataErrorView.requestFocus();
            return;
        }

        // The email is empty only when no argument bundle exists; otherwise the value the builder
        // stored is used as it is.
        String email = "";
        if (getArguments() != null)
            email = getArguments().getString(Constants.ARG_EMAIL);

        // Nothing is returned here; the result arrives later as a RestSuccessEvent handled by
        // onRestSuccessEvent.
        RestController.getInstance().confirmRestorePassword(email, code, password1);
    }


    private void resetErrors() {
        // A field is only changed if it currently shows an error; disabling error mode afterwards
        // also hides the error line in the layout.
        if (mCodeLayout.getError() != null) {
            mCodeLayout.setError(null);
            mCodeLayout.setErrorEnabled(false);
        }
        if (mPassword1Layout.getError() != null) {
            mPassword1Layout.setError(null);
            mPassword1Layout.setErrorEnabled(false);
        }
        if (mPassword2Layout.getError() != null) {
            mPassword2Layout.setError(null);
            mPassword2Layout.setErrorEnabled(false);
        }
    }


    /**
     * Sticky delivery lets a success that arrived while this fragment was unregistered reach it
     * when onStart registers it again. Only the RESTORE_PASSWORD type is handled; other request
     * types are ignored and their sticky event stays in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onRestSuccessEvent(RestRequestEvent.RestSuccessEvent successEvent) {
        switch(successEvent.getRequestType()) {

            case RESTORE_PASSWORD:
                // Throws ClassCastException if the host activity does not implement
                // IConfirmRestorePassword.
                if (getActivity() != null)
                    ((IConfirmRestorePassword)getActivity()).onRestorePasswordConfirmed();
                dismiss();
                // Removing the sticky event keeps it from being delivered again to a later
                // registration.
                EventBus.getDefault().removeStickyEvent(RestRequestEvent.RestSuccessEvent.class);
                break;
        }
    }


    /**
     * Collects the email and timeout, then creates and shows the dialog with them as arguments;
     * each show() call builds a new fragment.
     */
    public static class RestorePasswordDialogBuilder {
        private final FragmentManager mManager;
        private String mEmail;
        private int mExpiringTimeout;


        public RestorePasswordDialogBuilder(FragmentManager fragmentManager) {
            this.mManager = fragmentManager;
        }


        public RestorePasswordDialogBuilder setEmail(String email) {
            this.mEmail = email;
            return this;
        }


        public RestorePasswordDialogBuilder setExpiringTimeout(int expiringTimeout) {
            this.mExpiringTimeout = expiringTimeout;
            return this;
        }


        public void show() {
            ClassLoader classLoader = RestorePasswordDialogFragment.class.getClassLoader();
            if (classLoader == null)
                throw new IllegalStateException("Class loader is not available");

            // Creating the fragment through the FragmentManager's factory matches how it is
            // created on recreation, and the bundle set here is what initialize and applyData read
            // back.
            DialogFragment dialogFragment = (DialogFragment) mManager.getFragmentFactory()
                    .instantiate(classLoader, RestorePasswordDialogFragment.class.getName());
            dialogFragment.setArguments(prepareArguments());
            dialogFragment.show(mManager, TAG_RESTORE_PASSWORD_DIALOG_FRAGMENT);
        }


        /**
         * Both values are always written, so the email argument is null if setEmail was never
         * called, and the timeout is 0 unless it was set.
         */
        private Bundle prepareArguments() {
            Bundle parameters = new Bundle();
            parameters.putString(Constants.ARG_EMAIL, mEmail);
            parameters.putInt(Constants.ARG_EXPIRING_TIMEOUT, mExpiringTimeout);
            return parameters;
        }
    }
}
