/*
 * Serves as the base for two-factor toggle items, whose on/off value comes from
 * twoFactorInfo.userEnabled. Whether the item appears depends on the view model's current
 * two-factor information and the authentication component API. showRequiredDialog lets callers
 * stop a change when the info disallows toggling.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.ITwoFactorInformation
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.TwoFactorAccountSettingInfo
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel
import epic.mychart.android.library.general.WPUser

abstract class TwoFactorSettingItem(
    viewModel: AccountSettingsViewModel,
    context: Context,
    title: String,
    description: String
) : ToggleSettingItem(viewModel, context, title, description) {

    abstract val twoFactorInfo: TwoFactorAccountSettingInfo

    /**
     * Both states start false, so the switch is off and no inline switch shows, whatever the base
     * state computed.
     */
    init {
        settingEnabledState.value = false
        inlineSwitchState.value = false
    }

    /**
     * A null information object hides the option. Otherwise the option shows only when the
     * authentication API is registered, supports opt-in for the user context, and twoFactorInfo
     * allows showing it.
     */
    private fun shouldShowOption(information: ITwoFactorInformation?): Boolean {
        if (information == null) return false
        val twoFactorApi =
            ComponentAPIProvider.componentAPIProvider[ComponentAPIKey.Authentication,
                    IAuthenticationComponentAPI::class.java]
        val appContext = WPUser.getUserContext()
        return twoFactorApi != null && twoFactorApi.supportsTwoFactorOptIn(appContext) &&
                twoFactorInfo.showOption()
    }

    open override fun isEnabled(context: Context): Boolean {
        return twoFactorInfo.userEnabled()
    }

    /**
     * Returns true only after showing a dialog with a single go-back button, which happens when
     * twoFactorInfo forbids toggling. A null context or an allowed toggle returns false with no
     * dialog.
     */
    fun showRequiredDialog(context: Context?): Boolean {
        if (context == null) return false
        if (twoFactorInfo.allowToggle()) return false
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.wp_account_settings_two_factor_required_title)
        builder.setMessage(R.string.wp_account_settings_two_factor_required_description)
        builder.setNeutralButton(R.string.wp_account_settings_two_factor_required_go_back, null)
        builder.create().show()
        return true
    }

    override fun isAccessible(context: Context): Boolean {
        val information = viewModel.twoFactorInformation.value
        return shouldShowOption(information)
    }
}
