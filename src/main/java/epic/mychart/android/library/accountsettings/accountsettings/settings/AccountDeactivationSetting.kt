/*
 * Adds a button row to the account settings screen that opens account deactivation through a deep
 * link. The row is offered only while the ACCOUNT_DEACTIVATION feature type reports itself
 * enabled. Tapping it builds a URL from the fixed scheme and the ACCOUNT_DEACTIVATION identifier,
 * with no extra parameters, and hands it to DeepLinkManager.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.springboard.BaseFeatureType

class AccountDeactivationSetting(viewModel: AccountSettingsViewModel, context: Context) :
    ButtonSetting(
        viewModel = viewModel,
        context = context,
        title = context.getString(R.string.wp_account_settings_deactivate_account_title),
        subtitle = context.getString(R.string.wp_account_settings_deactivate_account_description)
    ) {
    /**
     * The feature check runs on every call rather than being cached when the setting is built.
     */
    override fun isSupported(context: Context): Boolean =
        BaseFeatureType.ACCOUNT_DEACTIVATION.isFeatureEnabled()

    override fun onOpen(fragment: AccountSettingsView) {
        DeepLinkManager.openDeepLink(
            fragment.requireContext(),
            DeepLinkManager.buildDeepLinkUrl(
                "epichttp://",
                DeepLinkFeatureIdentifier.ACCOUNT_DEACTIVATION,
                null
            )
        )
    }
}
