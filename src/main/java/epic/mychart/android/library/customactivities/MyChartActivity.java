package epic.mychart.android.library.customactivities;

import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.PhonebookError;

/**
 * The base of the SDK's screens that tell the user about errors.
 */
public class MyChartActivity extends AppCompatActivity {
    /**
     * Tells the user a request to the server failed; with finishOnClose the screen closes after.
     */
    public void displayError(PhonebookError error, boolean finishOnClose) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.wp_generic_servererror)
                .setPositiveButton(R.string.wp_generic_ok, null)
                .setOnDismissListener(dialog -> {
                    if (finishOnClose) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Shows an alert; with finishOnClose the screen closes after.
     */
    public void showAlert(@StringRes int message, @StringRes int title, boolean finishOnClose) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.wp_generic_ok, null)
                .setOnDismissListener(dialog -> {
                    if (finishOnClose) {
                        finish();
                    }
                })
                .show();
    }

    public void showErrorMessage(@StringRes int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
