package epic.mychart.android.library.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** The SDK's alert and confirmation dialogs. A null or 0 title or button text leaves the default. */
public final class DialogUtil {
    public interface AlertDialogListener {
        void onButtonClicked(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }

    public interface ConfirmationDialogListener {
        void onPositiveClicked(DialogInterface dialog, int which);

        void onNegativeClicked(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }

    private DialogUtil() {
    }

    /** An alert with one button. */
    public static void showAlert(Context context, String title, String message, String buttonText, AlertDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(buttonText != null ? buttonText : context.getString(android.R.string.ok),
                        listener == null ? null : listener::onButtonClicked);
        if (title != null) {
            builder.setTitle(title);
        }
        if (listener != null) {
            builder.setOnDismissListener(listener::onDismiss);
        }
        builder.show();
    }

    public static void showResourceAlert(Context context, int titleId, int messageId, int buttonId, AlertDialogListener listener) {
        showAlert(context, titleId == 0 ? null : context.getString(titleId), context.getString(messageId),
                buttonId == 0 ? null : context.getString(buttonId), listener);
    }

    public static void showMessage(Context context, String message) {
        showAlert(context, null, message, null, null);
    }

    /** A dialog with a positive and a negative button. */
    public static void showConfirmation(Context context, String title, String message, String positiveText,
                                        String negativeText, ConfirmationDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(positiveText != null ? positiveText : context.getString(android.R.string.ok), listener::onPositiveClicked)
                .setNegativeButton(negativeText != null ? negativeText : context.getString(android.R.string.cancel), listener::onNegativeClicked)
                .setOnDismissListener(listener::onDismiss);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }
}
