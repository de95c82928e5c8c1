/*
 * Shows a dialog with a numeric, masked field, checks the entered passcode through the hosting
 * application and counts wrong tries. The try count survives recreation through the saved instance
 * state. The caller supplies the listener with setOnPasscodeListener; it is not part of the saved
 * state.
 */
package com.brivitra.patientengagement.authentication.login.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;

/**
 * Asks for the passcode of the organization's passcode login. The right passcode hands over the
 * device token to log in with; after the last wrong try the listener is told.
 */
public class EnterPasscodeDialogFragment extends DialogFragment {
    /**
     * Number of wrong tries allowed before the dialog closes and reports onPasscodeOutOfAttempts.
     */
    static final int MAX_ATTEMPTS = 3;
    private static final String KEY_COLOR = "EnterPasscodeDialogFragment.Color";
    private static final String KEY_ORG_ID = "EnterPasscodeDialogFragment.OrgId";
    private static final String KEY_ATTEMPTS = "EnterPasscodeDialogFragment.Attempts";

    /**
     * Hears the passcode's outcome.
     */
    public interface IPasscodeListener {
        void onPasscodeSuccess(String username, String token);

        void onPasscodeOutOfAttempts();
    }

    @Nullable
    private IPasscodeListener _listener;
    private int _attempts = 0;

    public static EnterPasscodeDialogFragment getInstance(int color, String orgId) {
        EnterPasscodeDialogFragment fragment = new EnterPasscodeDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_COLOR, color);
        args.putString(KEY_ORG_ID, orgId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnPasscodeListener(@Nullable IPasscodeListener listener) {
        _listener = listener;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_ATTEMPTS, _attempts);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Keeps the field's current count when the saved state lacks the key.
            _attempts = savedInstanceState.getInt(KEY_ATTEMPTS, _attempts);
        }
        EditText passcode = new EditText(requireContext());
        passcode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.wp_login_enter_passcode_title)
                .setView(passcode)
                .setPositiveButton(R.string.wp_login_login_button, null)
                .setNegativeButton(R.string.wp_generic_cancel, null)
                .create();
        // The positive button gets its click listener only once the dialog is shown. Replacing it
        // then stops AlertDialog's default dismiss-on-click, so a wrong passcode keeps the dialog
        // open for another try.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(requireArguments().getInt(KEY_COLOR));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> check(passcode));
        });
        return dialog;
    }

    private void check(EditText passcode) {
        String orgId = requireArguments().getString(KEY_ORG_ID);
        IAuthenticationComponentHostingApplication host = IAuthenticationComponentHostingApplication.getInstance();
        // With no hosting application there is no token, and the entry counts as a wrong try.
        String token = host != null ? host.getDevicePasscodeLoginToken(orgId, passcode.getText().toString()) : null;
        if (token != null) {
            // The dialog closes before the listener runs. The username is then asked of the host
            // for the same organization.
            dismiss();
            if (_listener != null) {
                _listener.onPasscodeSuccess(host.getDeviceTokenLoginUsername(orgId), token);
            }
            return;
        }
        // With MAX_ATTEMPTS 3, the first wrong try makes the count 1, and the error reports 2
        // tries left. The second leaves 1. The third reaches 3, closes the dialog and tells the
        // listener.
        _attempts++;
        if (_attempts >= MAX_ATTEMPTS) {
            dismiss();
            if (_listener != null) {
                _listener.onPasscodeOutOfAttempts();
            }
            return;
        }
        passcode.setText("");
        passcode.setError(getString(R.string.wp_login_passcode_wrong, MAX_ATTEMPTS - _attempts));
    }
}
