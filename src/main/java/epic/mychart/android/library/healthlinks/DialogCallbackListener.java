/*
 * Handles the confirmation dialog shown when a Google Fit data type row is switched on without its
 * permission. Cancelling turns that row's switch back off, and confirming asks the fragment to
 * reconnect the account so the missing scope is requested again.
 */
package epic.mychart.android.library.healthlinks;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.widget.SwitchCompat;

import epic.mychart.android.library.dialogs.DialogUtil;

class DialogCallbackListener implements DialogUtil.ConfirmationDialogListener {
    final HealthLinksFragment fragment;
    final Activity activity;
    final SwitchCompat dataTypeSwitch;

    DialogCallbackListener(HealthLinksFragment fragment, Activity activity, SwitchCompat dataTypeSwitch) {
        this.fragment = fragment;
        this.activity = activity;
        this.dataTypeSwitch = dataTypeSwitch;
    }

    @Override
    public void onNegativeClicked(DialogInterface dialog, int which) {
        // The row's click handler has already flipped the switch on before this dialog opened, so
        // this puts it back in step with the row's unchanged enabled state.
        dataTypeSwitch.setChecked(false);
    }

    @Override
    public void onPositiveClicked(DialogInterface dialog, int which) {
        // Reconnect the account to request the missing permissions
        fragment.reconnectGoogleFit(activity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }
}
