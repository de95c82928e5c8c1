package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

/**
 * Plain alert dialogs of the SDK's screens.
 */
public final class DialogUtil {
    private DialogUtil() {
    }

    /**
     * Hears the alert's button and its dismissal.
     */
    public interface AlertDialogListener {
        void onButtonClick(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }

    /**
     * Shows an alert with one button (OK when none is given).
     */
    public static AlertDialog showAlert(Context context, @Nullable String title, @Nullable String message,
                                        @Nullable String buttonText, @Nullable AlertDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(buttonText != null ? buttonText : context.getString(android.R.string.ok), (dialog, which) -> {
                    if (listener != null) {
                        listener.onButtonClick(dialog, which);
                    }
                });
        if (listener != null) {
            builder.setOnDismissListener(listener::onDismiss);
        }
        return builder.show();
    }
}
