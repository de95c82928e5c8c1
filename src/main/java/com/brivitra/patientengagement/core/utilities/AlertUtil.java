package com.brivitra.patientengagement.core.utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.R;

public final class AlertUtil {
    private AlertUtil() {
    }

    public static void showAlertFragment(@NonNull FragmentManager fragmentManager, @NonNull AlertDialogFragment alert, @Nullable String tag) {
        alert.show(fragmentManager, tag);
    }

    /** An alert with up to three buttons, kept by the fragment manager. */
    public static class AlertDialogFragment extends DialogFragment {
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener neutralListener;
        private DialogInterface.OnCancelListener cancelListener;

        public AlertDialogFragment() {
        }

        public void addPositiveButton(CharSequence text, @Nullable DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
        }

        public void addNegativeButton(CharSequence text, @Nullable DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
        }

        public void addNeutralButton(CharSequence text, @Nullable DialogInterface.OnClickListener listener) {
            neutralText = text;
            neutralListener = listener;
        }

        /** A positive "OK" button. */
        public void addOKButton(@NonNull Context context, @Nullable DialogInterface.OnClickListener listener) {
            addPositiveButton(context.getString(R.string.wp_generic_ok), listener);
        }

        /** A button in the first free place: positive, then negative, then neutral. */
        public void addButton(CharSequence text, @Nullable DialogInterface.OnClickListener listener) {
            if (positiveText == null) {
                addPositiveButton(text, listener);
            } else if (negativeText == null) {
                addNegativeButton(text, listener);
            } else {
                addNeutralButton(text, listener);
            }
        }

        public void addCancelListener(@Nullable DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            super.onCancel(dialog);
            if (cancelListener != null) {
                cancelListener.onCancel(dialog);
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                    .setTitle(title)
                    .setMessage(message);
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, positiveListener);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, negativeListener);
            }
            if (neutralText != null) {
                builder.setNeutralButton(neutralText, neutralListener);
            }
            return builder.create();
        }
    }
}
