package epic.mychart.android.library.utilities;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;

/**
 * The dialog that tells the user a request to the server failed.
 */
public final class ErrorDialogUtil {
    private ErrorDialogUtil() {
    }

    public static void showGenericError(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.wp_generic_servererror)
                .setPositiveButton(R.string.wp_generic_ok, null)
                .show();
    }
}
