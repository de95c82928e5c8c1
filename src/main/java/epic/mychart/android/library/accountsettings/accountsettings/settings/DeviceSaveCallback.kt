/*
 * Handles the result of a device-settings save. Server errors and failed saves both show the
 * generic error dialog. A successful save sets the Device settings-changed flag to true.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import epic.mychart.android.library.accountsettings.Device
import epic.mychart.android.library.accountsettings.SettingsSaver
import epic.mychart.android.library.customobjects.PhonebookError
import epic.mychart.android.library.utilities.ErrorDialogUtil

/**
 * Callback for saving device settings
 */
class DeviceSaveCallback(private val context: Context) : SettingsSaver.SaveCallback {
    override fun OnServerError(info: PhonebookError) {
        ErrorDialogUtil.showGenericError(context)
    }

    override fun onFailSave() {
        ErrorDialogUtil.showGenericError(context)
    }

    override fun onSave() {
        Device.setSettingsChanged(true)
    }
}
