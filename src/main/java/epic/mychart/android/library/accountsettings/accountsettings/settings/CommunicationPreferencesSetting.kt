/*
 * Adds a button row to account settings that opens communication preferences through a deep link.
 * The row is offered only when SettingsSaver reports the feature enabled. Tapping it builds a URL
 * from the fixed scheme and the COMMUNICATION_PREFERENCES identifier, with no parameters, and
 * opens it with the fragment's context.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.SettingsSaver
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel
import epic.mychart.android.library.general.DeepLinkManager

class CommunicationPreferencesSetting(viewModel: AccountSettingsViewModel, context: Context) :
    ButtonSetting(
        viewModel = viewModel,
        context = context,
        title = context.getString(R.string.wp_account_settings_communication_preferences_title),
        subtitle = context.getString(R.string.wp_account_settings_communication_preferences_description)
    ) {
    /**
     * The check runs on every call, so the saved setting is read again each time support is
     * queried.
     */
    override fun isSupported(context: Context): Boolean =
        SettingsSaver.isCommunicationPreferencesEnabled()

    override fun onOpen(fragment: AccountSettingsView) {
        DeepLinkManager.openDeepLink(
            fragment.requireContext(),
            DeepLinkManager.buildDeepLinkUrl(
                "epichttp://",
                DeepLinkFeatureIdentifier.COMMUNICATION_PREFERENCES,
                null
            )
        )
    }
}
