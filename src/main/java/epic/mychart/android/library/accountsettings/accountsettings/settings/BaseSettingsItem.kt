/*
 * Base for account settings rows. Each row keeps its title, subtitle, empty text and availability
 * as Compose state. Subclasses decide availability through isAccessible and respond to a tap in
 * performAction.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel

abstract class BaseSettingsItem(val viewModel: AccountSettingsViewModel, context: Context, title: String, subtitle: String?) {

    val titleState: MutableState<String> by lazy { mutableStateOf(title) }
    val subtitleState: MutableState<String?> by lazy { mutableStateOf(subtitle) }
    val emptyState: MutableState<String?> by lazy { mutableStateOf<String?>(null) }
    /**
     * Being lazy, the subclass's isAccessible runs on first read of enabledState, not while this
     * base constructor is still running.
     */
    val enabledState: MutableState<Boolean> by lazy { mutableStateOf(isAccessible(context)) }

    abstract fun performAction(view: AccountSettingsView)
    abstract fun isAccessible(context: Context): Boolean

    /**
     * Call this whenever availability may have changed; the state is not refreshed on its own.
     */
    open fun updateEnabledState(context: Context) {
        enabledState.value = isAccessible(context)
    }
}
