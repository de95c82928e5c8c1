package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Alert dialogs with positive and negative buttons.
 */
public final class DialogUtil {
    private DialogUtil() {
    }

    /**
     * Told which button closed the dialog, and when it is dismissed.
     */
    public interface AlertButtonListener {
        void onPositiveButtonClick(DialogInterface dialog, int which);

        void onNegativeButtonClick(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }

    public static AlertDialog showAlertDialog(Context context, String title, String message, String positiveButton,
                                              String negativeButton, AlertButtonListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, listener::onPositiveButtonClick)
                .setNegativeButton(negativeButton, listener::onNegativeButtonClick)
                .setOnDismissListener(listener::onDismiss)
                .create();
        dialog.show();
        return dialog;
    }
}
