package en.ensotech.swaveapp.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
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

import en.ensotech.swaveapp.BusEvents.ImportExportEvent;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Controllers.SettingsController;
import en.ensotech.swaveapp.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This class represent a dialog for export settings data into file
 */
public class ExportSettingsDialogFragment extends DialogFragment implements View.OnTouchListener, TextView.OnEditorActionListener, TextWatcher {
    //--------------------------------------
    // region Constants
    //--------------------------------------

    private static final String TAG_EXPORT_SETTINGS_DIALOG_FRAGMENT = "ExportSettingsDialogFragmentTag";

    // endregion Constants

    //--------------------------------------
    // region Variables
    //--------------------------------------

    private TextInputEditText mNameView;

    private TextInputLayout mNameLayout;

    // This view can pull focus, when need to hide soft input keyboard
    private View mFocusPuller;

    // endregion Variables

    //--------------------------------------
    // region Builder
    //--------------------------------------

    /**
     * Returns a new instance of the builder class that can be used to construct an {@link ExportSettingsDialogFragment}.
     *
     * @param manager A {@link FragmentManager}.
     * @return A new instance of the builder class.
     */
    @NonNull
    public static ExportSettingsDialogBuilder createBuilder(@NonNull FragmentManager manager) {
        return new ExportSettingsDialogBuilder(manager);
    }

    /**
     * Builder class that can be used to construct an {@link ExportSettingsDialogFragment}.
     */
    public static class ExportSettingsDialogBuilder {
        //--------------------------------------
        // region Variables
        //--------------------------------------

        private final FragmentManager mManager;

        // endregion Variables

        //--------------------------------------
        // region Constructors
        //--------------------------------------

        private ExportSettingsDialogBuilder(@NonNull FragmentManager manager) {
            mManager = manager;
        }

        // endregion Constructors


        //--------------------------------------
        // region Public methods
        //--------------------------------------

        /**
         * Shows the dialog box attached to the manager with {@link ExportSettingsDialogFragment#TAG_EXPORT_SETTINGS_DIALOG_FRAGMENT}.
         */
        public void show() {
            // Get class loader
            ClassLoader classLoader = ExportSettingsDialogFragment.class.getClassLoader();
            // getClassLoader() may return null, and the fragment factory needs a loader to
            // instantiate by class name, so the call fails here before anything is created.
            if (classLoader == null) {
                throw new IllegalStateException("Class loader is not available");
            }

            // Create fragment
            DialogFragment fragment = (DialogFragment) mManager.getFragmentFactory()
                    .instantiate(classLoader, ExportSettingsDialogFragment.class.getName());

            // Show it
            fragment.show(mManager, TAG_EXPORT_SETTINGS_DIALOG_FRAGMENT);
        }

        // endregion Public methods
    }

    // endregion Builder

    //--------------------------------------
    // region Fragment lifecycle
    //--------------------------------------

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());

        if (dialog.getWindow() != null) {
            // requestFeature must run before any content is set; DialogFragment adds the view from
            // onCreateView only after this dialog is returned.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Outside touches never cancel the dialog, so typed text is kept; touches inside it are
        // used by onTouch to drop focus from the name field.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_export_settings_dialog, container, false);

        // Header
        TextView headerTextView = view.findViewById(R.id.tvDialogTitle);
        headerTextView.setText(getString(R.string.request_export_settings_title));

        TextView subHeaderTextView = view.findViewById(R.id.tvDialogSubTitle);
        subHeaderTextView.setVisibility(View.GONE);

        // Focus puller
        mFocusPuller = view.findViewById(R.id.ltDialogContents);
        // Touches on the contents area reach onTouch, which clears focus when they land outside
        // the focused field.
        mFocusPuller.setOnTouchListener(this);

        // Name field
        mNameLayout = view.findViewById(R.id.ilExportSettingsName);
        mNameView = view.findViewById(R.id.etExportSettingsName);
        mNameView.addTextChangedListener(this);
        mNameView.setOnEditorActionListener(this);

        // Footer buttons
        Button applyButton = view.findViewById(R.id.btnApply);
        // Focus and keyboard are cleared first, then any old error, so applyData can show a fresh
        // one.
        applyButton.setOnClickListener(view1 -> {
            clearInputFocus(view1);
            resetErrors();
            applyData();
        });
        Button cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(view1 -> {
            clearInputFocus(view1);
            resetErrors();
            dismiss();
        });

        return view;
    }

    @Override
    public void onStart() {
        // The host removes the sticky ExportSettingsFinishedEvent after this dialog has closed on
        // it, so registering here does not close a new dialog at once.
        super.onStart();

        // Register to receive events
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Paired with register in onStart; EventBus throws when a subscriber registers twice, so
        // every start must be matched here.
        super.onStop();

        // Unregister from the receiving events
        EventBus.getDefault().unregister(this);
    }

    // endregion Fragment lifecycle

    //--------------------------------------
    // region Touch listeners
    //--------------------------------------

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Skip events other than touch down, also checking dialog instance
        if (event.getAction() != MotionEvent.ACTION_DOWN || getDialog() == null) {
            // Only ACTION_DOWN is handled, and the method always returns false so the touch still
            // reaches the views beneath.
            return false;
        }

        View focused = getDialog().getCurrentFocus();

        // Skip events, which focus is not EditText
        if (!(focused instanceof EditText)) {
            // Touches are ignored unless an EditText holds focus; a null current focus also ends
            // here.
            return false;
        }

        // Get out visible rectangle of EditText in window
        Rect outRect = new Rect();
        focused.getGlobalVisibleRect(outRect);

        // Remove focus from EditText, if touch event was out of EditText
        if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
            // Only touches outside the field's visible rectangle drop its focus; taps on the field
            // itself keep the keyboard up.
            clearInputFocus(focused);
        }

        return false;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Check keyboard action event
        final int exportSettingsAction = getResources().getInteger(R.integer.action_export_settings);
        // Both the custom action id from resources and IME_ACTION_DONE submit; any other action
        // falls through to default handling.
        if (actionId != exportSettingsAction && actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }

        clearInputFocus(textView);
        resetErrors();
        applyData();

        // Consume event
        return true;
    }

    // endregion Touch listeners

    //--------------------------------------
    // region Text view watcher
    //--------------------------------------

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Ignored
    }

    /**
     * Any edit hides the shown error, including the trimmed text written back by applyData.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Reset Error
        resetErrors();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Ignored
    }

    // endregion Text view watcher

    //--------------------------------------
    // region Private methods
    //--------------------------------------

    /**
     * Remove input focus from views and hide keyboard, if needed
     *
     * @param view the view where is need to do hide action
     */
    private void clearInputFocus(View view) {
        // Remove focus from any component
        mFocusPuller.requestFocus();

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Reset errors from input layout
     */
    private void resetErrors() {
        // Clearing is skipped when no error is shown; disabling the error also removes the space
        // reserved for it.
        if (mNameLayout.getError() != null) {
            mNameLayout.setError(null);
            mNameLayout.setErrorEnabled(false);
        }
    }

    /**
     * Apply data from dialog
     */
    private void applyData() {
        // This only starts the export; on success the dialog stays open until
        // ExportSettingsFinishedEvent arrives.
        String name = "";
        // getText() can be null; name then stays empty and fails the required check below.
        if (mNameView.getText() != null) {
            name = mNameView.getText().toString().trim();
            // Writing the trimmed text back fires onTextChanged and resetErrors, so this must run
            // before setError or the new error would be wiped at once.
            mNameView.setText(name);
        }

        // Show error on the invalid field
        View focusView = null;
        // Whitespace-only input trims to empty and is rejected, e.g. "   " becomes "".
        if (TextUtils.isEmpty(name)) {
            mNameLayout.setError(getString(R.string.typing_error_field_required));
            focusView = mNameLayout;
        }

        // Request focus
        if (focusView != null) {
            focusView.requestFocus();
            // Invalid input keeps the dialog open and the export is not started.
            return;
        }

        // Post message
        SettingsController.getInstance().exportSettingsToFile(name);
    }

    // endregion Private methods

    //--------------------------------------
    // region Event reactions
    //--------------------------------------

    /**
     * Handles {@link en.ensotech.swaveapp.BusEvents.ImportExportEvent.ExportSettingsFinishedEvent} events from {@link EventBus#getDefault()}
     *
     * @param event {@link en.ensotech.swaveapp.BusEvents.ImportExportEvent.ExportSettingsFinishedEvent} instance.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 2)
    public void onExportSettingsFinishedEvent(ImportExportEvent.ExportSettingsFinishedEvent event) {
        // Close this dialog
        dismiss();
    }

    /**
     * Handles {@link en.ensotech.swaveapp.BusEvents.StateChangedEvent.ControllerStateChangedEvent} events from {@link EventBus#getDefault()}
     *
     * @param event {@link en.ensotech.swaveapp.BusEvents.StateChangedEvent.ControllerStateChangedEvent} instance.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onControllerStateChangedEvent(StateChangedEvent.ControllerStateChangedEvent event) {
        // Close dialog, if changed controller state to disconnected
        if (!event.isConnected()) {
            // The keyboard is hidden while the name field is still attached, before dismiss
            // removes the window.
            clearInputFocus(mNameView);
            dismiss();
        }
    }

    // endregion Event reactions
}
