package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel

abstract class ToggleSettingItem(
    viewModel: AccountSettingsViewModel,
    context: Context,
    title: String,
    description: String?
) : BaseSettingsItem(viewModel, context, title, description) {

    /**
     * The state indicating whether the current item is enabled or not
     */
    val settingEnabledState by lazy {
        // Because it is lazy, isEnabled runs on first access rather than during this constructor.
        createEnabledState(context)
    }

    /**
     * The state indicating whether the current item shows an inline switch (true) or its on/off
     * text and an arrow to a page of its own (false)
     */
    val inlineSwitchState by lazy {
        createInlineSwitchState()
    }

    abstract fun setEnabled(fragment: AccountSettingsView, enabled: Boolean)

    private fun createEnabledState(context: Context): MutableState<Boolean> {
        return mutableStateOf(
            isEnabled(context)
        )
    }

    /**
     * Creates the inline switch state for the current item
     *
     * @return The created inline switch state
     */
    private fun createInlineSwitchState(): MutableState<Boolean> {
        // Items start without an inline switch unless a subclass overrides this in its init.
        return mutableStateOf(false)
    }

    /**
     * Gets whether or not the current item is enabled
     *
     * @param context The context
     *
     * @return True if the current item is enabled, and false otherwise
     */
    abstract fun isEnabled(context: Context): Boolean

    /**
     * Updates the enabled state of the current item. If this setting item has an enabled toggle, updating the enabled state
     * will automatically update the toggle as well.
     *
     * @param context The context
     */
    override fun updateEnabledState(context: Context) {
        super.updateEnabledState(context)
        // Re-reads isEnabled so the toggle follows state that changed outside this item.
        this@ToggleSettingItem.settingEnabledState.value = isEnabled(context)
    }

    override fun performAction(fragment: AccountSettingsView) {
        // A tap requests the opposite of the displayed state; each subclass decides whether to
        // honor it.
        setEnabled(fragment, !settingEnabledState.value)
    }
}
