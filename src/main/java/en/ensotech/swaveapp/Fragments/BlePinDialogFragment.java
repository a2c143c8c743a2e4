/*
 * Builds a title-less dialog whose view holds the PIN field, a remember box and Apply and Cancel
 * buttons. onAttach binds the host as listener before any button can be pressed. Apply keeps the
 * dialog open on an empty PIN; otherwise it passes the PIN and the box state on, then dismisses.
 */
package en.ensotech.swaveapp.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import en.ensotech.swaveapp.R;

/**
 * Dialog that asks for the PIN a BLE controller requests while pairing, and whether to remember
 * it for that controller. The host activity must implement IEnterBlePin; Cancel and Back both
 * report a cancel, so the host can drop the waiting connection.
 */
public class BlePinDialogFragment extends DialogFragment {

    public static final String TAG_BLE_PIN_DIALOG = "BlePinDialog";

    private IEnterBlePin mListener;


    public interface IEnterBlePin {
        void onBlePinEntered(String pin, boolean remember);

        void onBlePinCancelled();
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The cast fails while attaching rather than at the first button press, and the
            // rethrown exception names the host that lacks the interface.
            mListener = (IEnterBlePin) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement IEnterBlePin");
        }
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // With outside touches off, a cancel through the system reaches onCancel below.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ble_pin_dialog, container, false);

        TextInputLayout pinLayout = view.findViewById(R.id.ilBlePin);
        TextInputEditText pinView = view.findViewById(R.id.etBlePin);
        CheckBox rememberView = view.findViewById(R.id.cbRememberBlePin);

        view.findViewById(R.id.btnApply).setOnClickListener(v -> {
            // A null Editable counts as empty. The PIN is not trimmed, so spaces are passed on as
            // typed.
            String pin = pinView.getText() != null ? pinView.getText().toString() : "";
            if (TextUtils.isEmpty(pin)) {
                // The dialog stays open so a PIN can still be entered.
                pinLayout.setError(getString(R.string.error_ble_pin_empty));
                return;
            }
            // The listener is called before dismiss, while the fragment is still attached.
            mListener.onBlePinEntered(pin, rememberView.isChecked());
            dismiss();
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(v -> {
            // The Cancel button reports the cancel itself, because dismiss() does not go through
            // onCancel.
            mListener.onBlePinCancelled();
            dismiss();
        });

        return view;
    }


    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached when the dialog is cancelled, such as by Back, and reports the same cancel as
        // the button.
        mListener.onBlePinCancelled();
    }
}
