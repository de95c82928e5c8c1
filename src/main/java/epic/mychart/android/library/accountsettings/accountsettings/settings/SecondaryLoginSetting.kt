/*
 * Drives the passcode toggle row of account settings. The row shows on when this device holds a
 * passcode for the signed-in user, and it can't be toggled in preview. Each toggle launches the
 * passcode workflow screen for a result: turning on starts a new passcode, turning off opens the
 * update flow, and re-enabling repeats the new-passcode path. The base class's resultHandler
 * receives the outcome.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel
import epic.mychart.android.library.accountsettings.accountsettings.passcode.PasscodeCapturedWorkflowView
import epic.mychart.android.library.accountsettings.accountsettings.passcode.PasscodeCapturedWorkflowView.PasscodeSettingType
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.utilities.AccountDeviceProvider

/**
 * The passcode login: on sets up a new passcode, off opens the screen that changes or turns off
 * the passcode.
 */
class SecondaryLoginSetting(viewModel: AccountSettingsViewModel, context: Context) :
    SecondaryLoginSettingItem(viewModel, context, context.getString(R.string.wp_account_settings_passcode_title), null) {

    override val method: SecondaryLoginMethod = SecondaryLoginMethod.PASSCODE

    /**
     * Always reports not in use.
     */
    override fun isSecondaryLoginInUse(): Boolean = false

    /**
     * On when this device keeps a passcode for the signed-in user.
     */
    override fun isCurrentlyEnabled(): Boolean =
        AccountDeviceProvider.hasPasscode() && WPUser.getCurrentUser()?.username == AccountDeviceProvider.getSavedUsername()

    /**
     * Toggling is allowed only outside preview mode.
     */
    override fun canToggle(context: Context): Boolean = !viewModel.preview

    override fun enable(fragment: AccountSettingsView) = open(fragment, PasscodeSettingType.New)

    /**
     * Turning off removes nothing here; it only opens the workflow with the Update type.
     */
    override fun disable(fragment: AccountSettingsView) = open(fragment, PasscodeSettingType.Update)

    override fun reEnable(fragment: AccountSettingsView) = enable(fragment)

    private fun open(fragment: AccountSettingsView, type: PasscodeSettingType) {
        // The workflow's result goes to resultHandler from SecondaryLoginSettingItem.
        fragment.launchForResult(PasscodeCapturedWorkflowView.createIntent(fragment.requireContext(), type), resultHandler)
    }
}
