/*
 * Shows the account's devices as a settings row whose subtitle lists their names. Tapping the row
 * asks the view model to load the devices again, and onDevicesLoaded copies the view model's
 * current list into every such row.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel

/**
 * The devices registered to the account, one name a line; tapping reloads them.
 */
class DeviceManagementItem(viewModel: AccountSettingsViewModel, context: Context) :
    BaseSettingsItem(viewModel, context, context.getString(R.string.wp_account_settings_devices_title), null) {

    override fun performAction(view: AccountSettingsView) = viewModel.loadDevices(view.requireContext())

    override fun isAccessible(context: Context): Boolean = true

    companion object {
        /**
         * Shows the view model's devices in its device rows.
         */
        fun onDevicesLoaded(context: Context, viewModel: AccountSettingsViewModel) {
            // Names are joined one per line; an empty list gives an empty string, so the
            // no-devices text is shown instead.
            val names = viewModel.devices.joinToString("\n") { it.name }
            // Every DeviceManagementItem in every group gets the same subtitle.
            viewModel.groups.flatMap { it.settings }.filterIsInstance<DeviceManagementItem>().forEach {
                it.subtitleState.value = names.ifEmpty { context.getString(R.string.wp_account_settings_no_devices) }
            }
        }
    }
}
