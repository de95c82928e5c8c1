package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel

/**
 * A row of its group that nothing in the code gives a screen or data to: it stays hidden (shown
 * only in preview) and a tap does nothing.
 */
class PreferencesSetting(viewModel: AccountSettingsViewModel, context: Context) : BaseSettingsItem(viewModel, context, "", null) {
    override fun performAction(view: AccountSettingsView) {
    }

    override fun isAccessible(context: Context): Boolean = false
}
