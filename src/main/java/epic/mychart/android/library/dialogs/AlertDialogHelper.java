package epic.mychart.android.library.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** A two-button alert. An empty title is left out; empty button texts are OK and Cancel. */
public final class AlertDialogHelper {
    public interface AlertDialogListener {
        void onPositiveClick(DialogInterface dialog, int which);

        void onNegativeClick(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }

    private AlertDialogHelper() {
    }

    public static void showAlertDialog(Context context, String title, String message, String positiveText,
                                       String negativeText, AlertDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(isEmpty(positiveText) ? context.getString(android.R.string.ok) : positiveText, listener::onPositiveClick)
                .setNegativeButton(isEmpty(negativeText) ? context.getString(android.R.string.cancel) : negativeText, listener::onNegativeClick)
                .setOnDismissListener(listener::onDismiss);
        if (!isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.show();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
