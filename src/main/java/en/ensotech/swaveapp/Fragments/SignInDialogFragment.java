/*
 * Builds a title-less dialog with three input fields and three action buttons, each calling
 * applyData with its own action. applyData takes away focus and old errors, checks the fields that
 * action needs, and either marks the first missing one or hands the values to the host and closes.
 * The fragment is the TextWatcher of all three fields, so any edit clears the errors shown. A
 * press on the background moves the focus to that view and hides the keyboard.
 */
package en.ensotech.swaveapp.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import en.ensotech.swaveapp.Constants;
import en.ensotech.swaveapp.R;

/**
 * The first step of signing in, signing up and restoring a password: login, e-mail and password,
 * checked here and handed to the host activity, which must implement ISignIn. Sign in needs the
 * e-mail and password, sign up all three, restoring a password the e-mail only.
 */
public class SignInDialogFragment extends DialogFragment implements TextWatcher {

    public static final String TAG_SIGN_IN_DIALOG_FRAGMENT = "SignInDialogFragmentTag";

    /**
     * The background view that takes the focus away from the fields; requestFocus only moves the
     * focus if the layout makes it focusable.
     */
    private View mFocusPuller;
    private TextInputLayout mLoginLayout;
    private TextInputEditText mLoginView;
    private TextInputLayout mEmailLayout;
    private TextInputEditText mEmailView;
    private TextInputLayout mPasswordLayout;
    private TextInputEditText mPasswordView;


    public interface ISignIn {
        /**
         * @param action SIGNING_IN, SIGNING_UP or RESTORING_PASSWORD
         */
        void onSignInRequested(Constants.PROGRESS_STATE action, String login, String email, String password);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog gets its content view, which
        // DialogFragment sets after this method returns.
        Dialog dialog = new Dialog(requireContext());
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in_dialog, container, false);

        mFocusPuller = view.findViewById(R.id.ltSignInDialogTouch);
        // A press on the background takes the focus (and the keyboard) away from the fields
        mFocusPuller.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) clearInputFocus(v);
            // Returning false leaves the touch to the view's normal handling.
            return false;
        });

        mLoginLayout = view.findViewById(R.id.ilSignInLogin);
        mLoginView = view.findViewById(R.id.etSignInLogin);
        // One watcher serves all three fields; which field changed does not matter, because any
        // change clears the errors of all of them.
        mLoginView.addTextChangedListener(this);
        mEmailLayout = view.findViewById(R.id.ilSignInEmail);
        mEmailView = view.findViewById(R.id.etSignInEmail);
        mEmailView.addTextChangedListener(this);
        mPasswordLayout = view.findViewById(R.id.ilSignInPassword);
        mPasswordView = view.findViewById(R.id.etSignInPassword);
        mPasswordView.addTextChangedListener(this);

        Button btnSignIn = view.findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(v -> applyData(Constants.PROGRESS_STATE.SIGNING_IN));
        Button btnSignUp = view.findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(v -> applyData(Constants.PROGRESS_STATE.SIGNING_UP));
        Button btnRestorePassword = view.findViewById(R.id.btnRestorePassword);
        btnRestorePassword.setOnClickListener(v -> applyData(Constants.PROGRESS_STATE.RESTORING_PASSWORD));

        return view;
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
        // The focus moves to the background view first; then the keyboard is hidden using the
        // window token of the view passed in.
        mFocusPuller.requestFocus();
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // getSystemService may return null, so the keyboard is hidden only when the manager is
        // there.
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    private void applyData(Constants.PROGRESS_STATE action) {
        // Old errors are cleared first so that only this press's error is shown.
        clearInputFocus(mFocusPuller);
        resetErrors();

        // Login and e-mail are trimmed, but the password is kept as typed, so its leading and
        // trailing spaces count.
        String login = mLoginView.getText() != null ? mLoginView.getText().toString().trim() : "";
        String email = mEmailView.getText() != null ? mEmailView.getText().toString().trim() : "";
        String password = mPasswordView.getText() != null ? mPasswordView.getText().toString() : "";

        // Only the first missing field shows an error and takes the focus
        TextInputLayout errorLayout = null;
        // Checks run as login for sign up only, then e-mail for every action, then password except
        // for restore. Restoring with an empty e-mail marks the e-mail field; signing up with all
        // fields empty marks only the login.
        if (action == Constants.PROGRESS_STATE.SIGNING_UP && TextUtils.isEmpty(login)) {
            errorLayout = mLoginLayout;
        } else if (TextUtils.isEmpty(email)) {
            errorLayout = mEmailLayout;
        } else if (action != Constants.PROGRESS_STATE.RESTORING_PASSWORD && TextUtils.isEmpty(password)) {
            errorLayout = mPasswordLayout;
        }

        if (errorLayout != null) {
            // setError does not change the text, so the watcher does not clear this error until
            // the next edit.
            errorLayout.setError(getString(R.string.typing_error_field_required));
            errorLayout.requestFocus();
            return;
        }

        ((ISignIn) requireActivity()).onSignInRequested(action, login, email, password);
        // Closes only after the host has taken the request; a host that does not implement ISignIn
        // makes the cast above throw instead.
        dismiss();
    }


    private void resetErrors() {
        // Layouts without an error are skipped. setErrorEnabled(false) also removes the space kept
        // for the error text.
        for (TextInputLayout layout : new TextInputLayout[]{mLoginLayout, mEmailLayout, mPasswordLayout}) {
            if (layout.getError() != null) {
                layout.setError(null);
                layout.setErrorEnabled(false);
            }
        }
    }
}
