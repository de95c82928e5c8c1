/*
 * Adds a row to account settings that shows the patient's email and phone and lets the user edit
 * them. The subtitle comes from the view model's patientPreferences and is rebuilt on each
 * refresh. Tapping the row opens the personal information deep link when the current web server
 * supports it. Otherwise it launches NotificationPreferencesActivity for a result and reads flags
 * from that result to start a verification feature or reload the view model.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import androidx.activity.result.ActivityResult
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import com.brivitra.patientengagement.core.session.SupportedFeature
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.GetPatientPreferencesResponse
import epic.mychart.android.library.accountsettings.NotificationPreferencesActivity
import epic.mychart.android.library.accountsettings.SettingsSaver
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.BaseFeatureType

class ContactInformationSetting(viewModel: AccountSettingsViewModel, context: Context) :
    ButtonSetting(
        viewModel = viewModel,
        context = context,
        title = context.getString(R.string.wp_account_settings_contact_information_title),
        subtitle = createDescription(
            context = context,
            response = viewModel.patientPreferences.value
        )
    ) {
    override fun isSupported(context: Context): Boolean =
        SettingsSaver.isContactInformationEnabled()

    /**
     * The base refresh runs first, then the subtitle is rebuilt from the latest loaded
     * preferences.
     */
    override fun refresh(context: Context) {
        super.refresh(context)
        subtitleState.value = createDescription(
            context = context,
            response = viewModel.patientPreferences.value
        )
    }

    override fun onOpen(fragment: AccountSettingsView) {
        val webServer = WebServer.current
        // A missing web server, or one without MO_PERSONAL_INFORMATION, falls back to the in-app
        // preferences screen.
        if (webServer != null && webServer.isFeatureAvailable(SupportedFeature.MO_PERSONAL_INFORMATION)) {
            DeepLinkManager.openDeepLink(
                fragment.requireContext(),
                DeepLinkManager.buildDeepLinkUrl(
                    "epichttp://",
                    DeepLinkFeatureIdentifier.PERSONAL_INFORMATION,
                    null
                )
            )
        } else {
            // If no preferences have been loaded yet, tapping the row does nothing in this branch.
            viewModel.patientPreferences.value?.let {
                val intent = NotificationPreferencesActivity.createIntent(
                    fragment.requireContext(),
                    it.email,
                    it.phone
                )

                // The result callback runs onVerificationResult with this setting, so the view
                // model can be reloaded once the activity returns.
                fragment.launchForResult(intent!!) { result ->
                    fragment.onVerificationResult(this, result)
                }
            }
        }
    }

    /**
     * The flags are tested in order, so the first extra set to true decides which verification
     * screen starts. If none is set, including when the result has no data, the view model reloads
     * instead.
     */
    private fun AccountSettingsView.onVerificationResult(setting: ContactInformationSetting, result: ActivityResult) {
        when {
            result.data?.getBooleanExtra(
                "launch_contact_verification",
                false
            ) == true -> {
                val patientContext = WebSessionManager.getSessionPatientContext()
                startActivity(
                    BaseFeatureType.CONTACT_VERIFICATION.getComponentIntent(requireContext(), patientContext)
                )
            }
            result.data?.getBooleanExtra(
                "launch_email_verification",
                false
            ) == true -> {
                val patientContext = WebSessionManager.getSessionPatientContext()
                startActivity(
                    BaseFeatureType.EMAIL_VERIFICATION.getComponentIntent(requireContext(), patientContext)
                )
            }
            result.data?.getBooleanExtra(
                "launch_mobile_verification",
                false
            ) == true -> {
                val patientContext = WebSessionManager.getSessionPatientContext()
                startActivity(
                    BaseFeatureType.MOBILE_VERIFICATION.getComponentIntent(requireContext(), patientContext)
                )
            }
            else -> setting.viewModel.reload(requireContext())
        }
    }

    companion object {
        /**
         * Returns null when there is no response or both values are empty; otherwise a missing
         * value is shown as "---", so an email with an empty phone gives the formatted string with
         * the email and "---".
         */
        private fun createDescription(context: Context, response: GetPatientPreferencesResponse?): String? {
            response ?: return null
            val email = response.email.orEmpty()
            val phone = response.phone.orEmpty()
            return if (email.isEmpty() && phone.isEmpty()) {
                null
            } else {
                context.getString(
                    R.string.wp_account_settings_contact_information_description,
                    email.ifEmpty { "---" },
                    phone.ifEmpty { "---" }
                )
            }
        }
    }
}
