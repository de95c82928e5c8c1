package epic.mychart.android.library.customactivities;

import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ErrorInfo;
import epic.mychart.android.library.customobjects.PhonebookError;

/**
 * The base of the SDK's screens that tell the user about errors. A screen opened during onboarding
 * (the intent's PostLoginMyChartActivity#isOnboarding) may hide its home button and menu.
 */
public class MyChartActivity extends AppCompatActivity {
    protected boolean isOnboarding;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        isOnboarding = getIntent() != null && getIntent().getBooleanExtra("PostLoginMyChartActivity#isOnboarding", false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isHomeEnabled());
        }
    }

    protected boolean isHomeEnabled() {
        return true;
    }

    protected boolean isMenuEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return isMenuEnabled() && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Tells the user a request failed; with finishOnClose the screen closes after.
     */
    public void handleError(ErrorInfo error, boolean finishOnClose) {
        displayError(null, finishOnClose);
    }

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
