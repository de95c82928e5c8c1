/*
 * Adds a button row to account settings that opens password change through a deep link and shows
 * when the password was last changed. The subtitle is set on construction and again on each
 * refresh from the view model's patientPreferences. The row is offered only when SettingsSaver
 * reports password change enabled.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.utilities.DateUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.SettingsSaver
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel
import epic.mychart.android.library.general.CustomStrings
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser

class PasswordResetSetting(viewModel: AccountSettingsViewModel, context: Context) :
    ButtonSetting(
        viewModel,
        context,
        CustomStrings.getString(context, CustomStrings.StringType.PASSWORD_RESET_TITLE),
        null
    ) {

    /**
     * Runs after the base constructor, which receives a null subtitle, so the date text replaces
     * it as soon as the row is built.
     */
    init {
        updateLastChangedText(context)
    }

    private fun updateLastChangedText(context: Context) {
        val lastChanged = viewModel.patientPreferences.value?.lastPasswordChange
        // No loaded preferences, or no recorded change date, leaves the subtitle empty; otherwise
        // the date is shown in medium month, day, year form.
        subtitleState.value = if (lastChanged == null) {
            null
        } else {
            context.getString(
                R.string.wp_account_settings_last_change_password,
                DateUtil.getDateString(lastChanged, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR)
            )
        }
    }

    override fun isSupported(context: Context): Boolean = SettingsSaver.isPasswordChangeEnabled()

    override fun refresh(context: Context) {
        super.refresh(context)
        updateLastChangedText(context)
    }

    /**
     * Passes the active person's identifier as WprId, or an empty string when there is no active
     * person, and asks the deep link to switch person context.
     */
    override fun onOpen(fragment: AccountSettingsView) {
        DeepLinkManager.openDeepLinkWithParams(
            fragment.requireContext(),
            DeepLinkManager.buildDeepLinkUrl(
                "epichttp://",
                DeepLinkFeatureIdentifier.CHANGE_PASSWORD,
                null
            ),
            mutableMapOf(
                Pair(DeepLinkParam.WprId, WPUser.getActivePersonOrNull()?.identifier ?: "")
            ),
            mutableSetOf(DeepLinkOption.SwitchPersonContext)
        )
    }
}
