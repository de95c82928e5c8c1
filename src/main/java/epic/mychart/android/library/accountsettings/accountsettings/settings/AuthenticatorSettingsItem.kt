/*
 * Provides the TOTP two factor setting row. Its title and description are fixed string resources.
 * Enabling it opens the TOTP opt-in deep link, unless showRequiredDialog reports that it showed
 * its dialog instead. Its state comes from the view model's TOTP setting info.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.TwoFactorAccountSettingInfo
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser

/**
 * Passes fixed strings to the base item, unlike SmsEmailSettingsItem, which picks them from the
 * delivery settings.
 */
class AuthenticatorSettingsItem(
    viewModel: AccountSettingsViewModel,
    context: Context
) : TwoFactorSettingItem(
    viewModel,
    context,
    context.getString(R.string.wp_account_settings_two_factor_authenticator_title),
    context.getString(R.string.wp_account_settings_two_factor_authenticator_description)
) {
    /**
     * Sends the active person's identifier as the WprId parameter, and asks to switch person
     * context. The enabled flag is not read.
     */
    override fun setEnabled(fragment: AccountSettingsView, enabled: Boolean) {
        // Stop here if the required dialog was shown instead.
        if (showRequiredDialog(fragment.context)) {
                return
        }

        // Launch the two factor opt-in deep link for TOTP.
        DeepLinkManager.openDeepLinkWithParams(
            fragment.requireContext(),
            DeepLinkManager.buildDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.TWO_FACTOR_OPT_IN_TOTP, null),
            mutableMapOf(DeepLinkParam.WprId to (WPUser.getActivePersonOrNull()?.identifier ?: "")),
            mutableSetOf(DeepLinkOption.SwitchPersonContext),
        )
    }

    override val twoFactorInfo: TwoFactorAccountSettingInfo get() {
        // Uses info built from three false flags when the view model has no two factor information
        // yet, so this getter never returns null.
        return viewModel.twoFactorInformation.value?.totpAccountSettingsInfo
            ?: TwoFactorAccountSettingInfo(false, false, false)
    }
}
