package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import androidx.activity.result.ActivityResult
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.ITwoFactorInformation
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.TwoFactorAccountSettingInfo
import com.brivitra.patientengagement.core.component.util.getAuthenticationApi
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.utilities.AuditLog

/**
 * Representation of the email or text message two factor settings in the account settings screen.
 */
class SmsEmailSettingsItem(
    viewModel: AccountSettingsViewModel,
    context: Context
) : TwoFactorSettingItem(
    viewModel,
    context,
    resolveTitle(context, viewModel.twoFactorInformation.value),
    resolveDescription(context, viewModel.twoFactorInformation.value)
) {
    companion object {
        /**
         * Find the proper description to show on the UI given the current delivery settings.
         *
         * @param context The context used to interact with Android framework.
         * @param information The current two factor information
         */
        private fun resolveDescription(context: Context, information: ITwoFactorInformation?) : String {
            // Null information gets the combined email and text wording, the same as when both
            // deliveries are configured.
            if(information == null ) {
                return context.getString(R.string.wp_account_settings_two_factor_email_text_description)
            }
            return when {
                // Email is checked first, so when neither delivery is configured the text-only
                // wording is shown.
                !information.isEmailDeliveryConfigured -> {
                    context.getString(R.string.wp_account_settings_two_factor_text_only_description)
                }
                !information.isSMSDeliveryConfigured -> {
                    context.getString(R.string.wp_account_settings_two_factor_email_only_description)
                }
                else -> {
                    context.getString(R.string.wp_account_settings_two_factor_email_text_description)
                }
            }
        }

        /**
         * Find the proper title to show on the UI given the current delivery settings.
         *
         * @param context The context used to interact with Android framework.
         * @param information The current two factor information
         */
        private fun resolveTitle(context: Context, information: ITwoFactorInformation?) : String {
            if(information == null ) {
                return context.getString(R.string.wp_account_settings_two_factor_email_text_title)
            }

            return when {
                // Same order as resolveDescription, so the title and description always describe
                // the same delivery set; with neither configured both say text-only.
                !information.isEmailDeliveryConfigured -> {
                    context.getString(R.string.wp_account_settings_two_factor_text_only_title)
                }
                !information.isSMSDeliveryConfigured -> {
                    context.getString(R.string.wp_account_settings_two_factor_email_only_title)
                }
                else -> {
                    context.getString(R.string.wp_account_settings_two_factor_email_text_title)
                }
            }
        }
    }

    /**
     * Launch the two factor opt-in fragment and handle its result.
     */
    override fun setEnabled(fragment: AccountSettingsView, enabled: Boolean) {
        // Stop here if the required dialog was shown instead.
        if (showRequiredDialog(fragment.context)) {
            return
        }

        // Fetch the opt-in fragment from the authentication API.
        val userContext =  WPUser.getUserContext() ?: return
        // A missing authentication API and a null fragment are handled alike: nothing is launched.
        val optInFragment = getAuthenticationApi()?.getFragmentForTwoFactorOptIn(
            userContext,
            viewModel.twoFactorInformation.value
        ) ?: return

        // Launch the opt-in fragment for a result so verification flows can follow.
        fragment.launchForResult(
            ComponentActivity.makeIntent(fragment.requireContext(), optInFragment),
        ) { result -> handleVerificationResult(fragment, this, result) }
    }

    /**
     * Refresh the title and description from the current two factor information.
     */
    override fun updateEnabledState(context: Context) {
        // Title and subtitle were fixed at construction, so they are resolved again here to follow
        // information that changed after a reload.
        super.updateEnabledState(context)
        titleState.value = resolveTitle(context, viewModel.twoFactorInformation.value)
        subtitleState.value = resolveDescription(context, viewModel.twoFactorInformation.value)
    }

    override val twoFactorInfo: TwoFactorAccountSettingInfo get() {
        // With no information loaded, a default with all three flags false is returned instead of
        // null.
        return viewModel.twoFactorInformation.value?.smsEmailAccountSettingsInfo
            ?: TwoFactorAccountSettingInfo(false, false, false)
    }

    /**
     * Process the result received from the two factor opt-in fragment to determine if contact, e-mail or mobile
     * verification needs to be launched; otherwise the view model is reloaded.
     */
    private fun handleVerificationResult(view: AccountSettingsView, item: SmsEmailSettingsItem, result: ActivityResult) {
        // Only the first matching branch runs: result code 10001 takes precedence over any extras,
        // then contact, email and mobile verification in that order. The view model is reloaded
        // only when no other branch applies.
        when {
            result.resultCode == 10001 -> {
                // Result code 10001 is only logged.
                AuditLog.log(
                    view.requireContext(),
                    false,
                    false
                )
            }
            // A result without data, or without the extra, counts as false.
            result.data?.getBooleanExtra("launch_contact_verification", false) == true -> {
                view.startActivity(
                    BaseFeatureType.CONTACT_VERIFICATION.getComponentIntent(
                        view.requireContext(),
                        WebSessionManager.getSessionPatientContext()
                    )
                )
            }
            result.data?.getBooleanExtra("launch_email_verification", false) == true -> {
                view.startActivity(
                    BaseFeatureType.EMAIL_VERIFICATION.getComponentIntent(
                        view.requireContext(),
                        WebSessionManager.getSessionPatientContext()
                    )
                )
            }
            result.data?.getBooleanExtra("launch_mobile_verification", false) == true -> {
                view.startActivity(
                    BaseFeatureType.MOBILE_VERIFICATION.getComponentIntent(
                        view.requireContext(),
                        WebSessionManager.getSessionPatientContext()
                    )
                )
            }
            else -> {
                // Otherwise reload the view model to refresh the settings.
                item.viewModel.reload(view.requireContext())
            }
        }
    }
}
