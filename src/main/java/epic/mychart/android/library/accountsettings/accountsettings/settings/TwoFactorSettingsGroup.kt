package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.component.util.getAuthenticationApi
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.WPUser

/**
 * The group of settings shown in the account settings UI for two factor authentication (2FA)
 */
class TwoFactorSettingsGroup(
    /**
     * The view model of the account settings.
     */
    private val viewModel: AccountSettingsViewModel,

    /**
     * The context used to interact with Android framework.
     */
    context: Context
) : SettingsGroup(
    R.string.wp_account_settings_group_two_factor,
    listOf(
        SmsEmailSettingsItem(viewModel, context),
        AuthenticatorSettingsItem(viewModel, context)
    ),
    buildDescriptionSegments(viewModel, context),
    { model, fragment -> launchOnboarding(model, fragment) }
) {
    // Both helpers are in the companion object because the superclass constructor call needs them
    // before any instance exists.
    companion object {
        /**
         * Build the list of [MyChartTextSegment] used for the description of this group. This method will properly style
         * the "Learn More" text.
         *
         * @param viewModel The view model of the account settings
         * @param context The context used to interact with Android framework.
         */
        private fun buildDescriptionSegments(viewModel: AccountSettingsViewModel, context: Context): List<MyChartTextSegment> {
            // The same string is passed as the format argument and as the substring to style, so
            // the styled span always matches the text placed into the description.
            val learnMore = context.getString(R.string.wp_account_settings_group_two_factor_description_learn_more)
            // Only an explicit true selects the "required" wording; a null value, when information
            // has not loaded yet, gets the regular description.
            val twoFactorInformation = viewModel.twoFactorInformation.value
            val description = context.getString(
                if (twoFactorInformation?.isTwoFactorRequired == true)
                    R.string.wp_account_settings_group_two_factor_description_required
                else
                    R.string.wp_account_settings_group_two_factor_description,
                learnMore)
            // The two empty segments only carry styles: Subtle for the surrounding description and
            // Link for the learnMore text.
            return MyChartTextSegment.styleSubstringInText(
                description,
                learnMore,
                MyChartTextSegment("", FontRamp.Subtle),
                MyChartTextSegment("", FontRamp.Link),
            )
        }

        /**
         * Navigate to the setup flow for two factor given its current two factor status. If the user context, the
         * authentication API or the onboarding fragment is unavailable, nothing happens.
         *
         * @param viewModel The view model of the account settings
         * @param view The view containing the account settings.
         */
        private fun launchOnboarding(viewModel: AccountSettingsViewModel, view: AccountSettingsView) {
            val userContext = WPUser.getUserContext() ?: return
            val authenticationApi = getAuthenticationApi() ?: return
            // The current information may be null; it is passed through unchanged.
            val fragment = authenticationApi.getFragmentForTwoFactorOnboarding(
                userContext,
                viewModel.twoFactorInformation.value
            ) ?: return

            view.startActivity(
                ComponentActivity.makeIntent(
                    view.requireContext(),
                    fragment
                )
            )
        }
    }

    /**
     * Override so the description is recalculated every time the setting groups are refreshed.
     */
    override fun refreshAnyEnabled(context: Context) {
        super.refreshAnyEnabled(context)
        // Rebuilt on each refresh rather than kept from construction, because the required flag
        // that picks the wording can change after a reload.
        selectedItems = buildDescriptionSegments(viewModel, context)
    }
}
