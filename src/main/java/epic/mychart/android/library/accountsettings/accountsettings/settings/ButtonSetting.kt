package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel

/**
 * A row that opens another screen when tapped; it is shown while [isSupported] holds.
 */
abstract class ButtonSetting(viewModel: AccountSettingsViewModel, context: Context, title: String, subtitle: String?) :
    BaseSettingsItem(viewModel, context, title, subtitle) {

    abstract fun isSupported(context: Context): Boolean

    abstract fun onOpen(fragment: AccountSettingsView)

    /**
     * Updates the row's texts from the view model's current data.
     */
    open fun refresh(context: Context) {
    }

    override fun performAction(view: AccountSettingsView) = onOpen(view)

    override fun isAccessible(context: Context): Boolean = isSupported(context)

    /**
     * The texts are refreshed with the enabled state, so loaded data reaches them.
     */
    override fun updateEnabledState(context: Context) {
        super.updateEnabledState(context)
        refresh(context)
    }
}
