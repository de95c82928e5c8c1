/*
 * Handles a confirmation dialog. Its positive button opens the system app-details settings page
 * for this app, and its negative button and dismissal do nothing.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.dialogs.DialogUtil

class OpenAppSettingsListener(private val view: AccountSettingsView) :
    DialogUtil.ConfirmationDialogListener {
    override fun onNegativeClicked(dialog: DialogInterface, which: Int) {
    }

    override fun onPositiveClicked(dialog: DialogInterface, which: Int) {
        // open app settings
        val intent =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package URI picks which app's details page the settings action opens, using the
        // package name of the view's activity.
        intent.data = Uri.parse("package:" + view.activity?.packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        view.startActivity(intent)
    }

    override fun onDismiss(dialog: DialogInterface) {
    }
}
