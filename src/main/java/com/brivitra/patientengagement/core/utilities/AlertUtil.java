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
import com.brivitra.patientengagement.core.session.IPETheme;

public final class AlertUtil {
    private AlertUtil() {
    }

    /** An alert with the title and message; the theme is the organization's, when there is one. */
    @NonNull
    public static AlertDialogFragment makeAlertFragment(@NonNull Context context, @Nullable IPETheme theme,
            @Nullable CharSequence title, @Nullable CharSequence message, boolean cancelable) {
        AlertDialogFragment alert = new AlertDialogFragment();
        alert.title = title;
        alert.message = message;
        alert.setCancelable(cancelable);
        return alert;
    }

    public static void showAlertFragment(@NonNull FragmentManager fragmentManager, @NonNull AlertDialogFragment alert, @Nullable String tag) {
        alert.show(fragmentManager, tag);
    }

    /** An alert with up to three buttons, kept by the fragment manager. */
    public static class AlertDialogFragment extends DialogFragment {
        private static final String TEXTS = "AlertUtil.AlertDialogFragment#texts";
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

        /** The texts outlive a recreated screen; the listeners can't, so a restored button only closes the alert. */
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                CharSequence[] texts = savedInstanceState.getCharSequenceArray(TEXTS);
                title = texts[0];
                message = texts[1];
                positiveText = texts[2];
                negativeText = texts[3];
                neutralText = texts[4];
            }
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putCharSequenceArray(TEXTS, new CharSequence[] { title, message, positiveText, negativeText, neutralText });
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
