package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import android.content.DialogInterface
import androidx.activity.result.ActivityResult
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.RestrictedAccessTokenType
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.AccountDeviceProvider
import epic.mychart.android.library.utilities.OrgUtils

/**
 * Toggle base for the passcode and biometric logins. Every toggle is blocked while another user's
 * login is in use.
 */
abstract class SecondaryLoginSettingItem(
    viewModel: AccountSettingsViewModel,
    context: Context,
    title: String,
    description: String?
) : ToggleSettingItem(viewModel, context, title, description) {

    abstract val method: SecondaryLoginMethod

    /**
     * Refreshes the toggle and device list after any activity result, whatever its result code.
     */
    val resultHandler: (ActivityResult) -> Unit = { result: ActivityResult ->
        onActivityResult(viewModel, context, result)
    }

    init {
        settingEnabledState.value = isCurrentlyEnabled()
        // The inline switch shows when the secondary login is not in use.
        inlineSwitchState.value = !isSecondaryLoginInUse()
    }

    private fun onActivityResult(
        viewModel: AccountSettingsViewModel,
        context: Context,
        result: ActivityResult
    ) {
        this@SecondaryLoginSettingItem.settingEnabledState.value =
            isCurrentlyEnabled()
        viewModel.loadDevices(context)
    }

    abstract fun isCurrentlyEnabled(): Boolean

    /**
     * Determine if the user can toggle this item
     */
    abstract fun canToggle(context: Context): Boolean

    /**
     * Enables this secondary login
     *
     * @param fragment view for this setting item
     */
    abstract fun enable(fragment: AccountSettingsView)

    /**
     * Disables this secondary login
     *
     * @param fragment view for this setting item
     */
    abstract fun disable(fragment: AccountSettingsView)

    /**
     * Enables this secondary login after a reset
     *
     * @param fragment view
     */
    abstract fun reEnable(fragment: AccountSettingsView)

    /**
     * Check if this secondary login method is currently in use
     */
    abstract fun isSecondaryLoginInUse(): Boolean

    /**
     * Shows a dialog which informs the user that the secondary authentication is currently "in use". If `isCovidRat`
     * is `true`, then it will use a different dialog message.
     *
     * @param fragment view
     * @param isCovidRat True if the covid rat is also in use
     */
    private fun showInUseDialog(fragment: AccountSettingsView, isCovidRat: Boolean) {
        // Show warning
        val msg: String
        // There are four message variants, chosen by biometric availability and by whether a
        // restricted token also mismatched.
        msg = if (BiometricUtils.isBiometricAvailable(fragment.requireContext())) {
            if (isCovidRat) {
                fragment.requireContext().getString(
                    R.string.wp_secondarylogin_inuse_message_and_covid_rat,
                    fragment.requireContext()
                        .getString(R.string.wp_core_biometrics_label),
                    WebServer.current?.getMyChartBrandName()
                )
            } else {
                fragment.requireContext().getString(
                    R.string.wp_secondarylogin_inuse_message,
                    WebServer.current?.getMyChartBrandName()
                )
            }
        } else {
            if (isCovidRat) {
                fragment.requireContext().getString(
                    R.string.wp_passcode_login_inuse_message_and_covid_rat,
                    WebServer.current?.getMyChartBrandName()
                )
            } else {
                fragment.requireContext().getString(
                    R.string.wp_passcode_login_inuse_message,
                    WebServer.current?.getMyChartBrandName()
                )
            }
        }
        // The positive button text follows the concrete method, so the dialog offers to set up
        // that same method.
        val positiveMsg = when (method) {
            SecondaryLoginMethod.PASSCODE ->
                fragment.requireContext().getString(R.string.wp_secondarylogin_inuse_setnew_passcode)

            SecondaryLoginMethod.BIOMETRIC ->
                fragment.requireContext().getString(R.string.wp_secondarylogin_inuse_setnew_biometric)
        }
        val click = object : DialogInterface.OnClickListener {
            override fun onClick(
                dialog: DialogInterface?,
                which: Int
            ) {
                // Confirming resets the existing login before re-enabling; the negative button has
                // no listener and only closes the dialog.
                onDialogConfirm(fragment, isCovidRat, dialog, which)
            }
        }
        val alert = AlertUtil.makeAlertFragment(
            fragment.requireContext(),
            ContextProvider.getThemeForCurrentOrganization(),
            fragment.requireContext()
                .getString(R.string.wp_secondarylogin_inuse_title), msg, true
        )
        alert.addPositiveButton(positiveMsg, click)
        alert.addNegativeButton(
            fragment.requireContext()
                .getString(R.string.wp_secondarylogin_inuse_cancel), null
        )

        // Display alert
        fragment.activity?.supportFragmentManager?.let { alert.show(it, null) }
    }

    /**
     * Clears the stored secondary login and then reloads devices so the list reflects the reset.
     */
    private fun resetSecondaryLogin(wrappingContext: Context) {
        OrgUtils.clearSecondaryLogin(wrappingContext)
        viewModel.loadDevices(wrappingContext)
    }

    /**
     * Returns whether or not a mismatched restricted access token user exists.
     *
     * @return true if the restricted row was mismatched, false otherwise
     */
    private fun hasRestrictedTokenMismatch(): Boolean {
        // Only a PreloginCovidStatus token stored for the current org counts. With no API, no
        // server or no token, this returns false.
        val componentApi = ComponentAPIProvider.componentAPIProvider[ComponentAPIKey.Authentication,
                IAuthenticationComponentAPI::class.java]
        val currentOrg = WebServer.current
        if (componentApi != null && currentOrg != null) {
            with(RestrictedAccessTokenType.PreloginCovidStatus) {
                if (componentApi.hasRestrictedAccessToken(this, currentOrg.identifier)) {
                    return !StringUtils.isEqual(
                        WPUser.getCurrentUser()?.getUsername(),
                        componentApi.getRestrictedAccessToken(this)?.getUsername()
                    )
                }
            }
        }
        return false
    }

    /**
     * Returns true if the app has been logged into regular and has a username assigned to the local provider, but that
     * username doesn't match the already logged in user.
     */
    private fun hasUsernameMismatch(): Boolean {
        // No saved username means no mismatch.
        return !StringUtils.isNullOrEmpty(AccountDeviceProvider.getSavedUsername()) &&
                !StringUtils.isEqual(WPUser.getCurrentUser()?.getUsername(), AccountDeviceProvider.getSavedUsername())
    }

    /**
     * Removes the restricted access token. Does *not* log out the user.
     */
    private fun removeRestrictedToken() {
        // Without an authentication API there is no token to remove, so this returns quietly.
        val componentApi = ComponentAPIProvider.componentAPIProvider[ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java]
                ?: return

        componentApi.removeRestrictedAccessTokenFromDevice(RestrictedAccessTokenType.PreloginCovidStatus)
    }

    override fun isEnabled(context: Context): Boolean {
        return isCurrentlyEnabled()
    }

    override fun isAccessible(context: Context): Boolean {
        return OrgUtils.isSecondaryLoginEnabled() && canToggle(context)
    }

    override fun setEnabled(fragment: AccountSettingsView, enabled: Boolean) {
        // Check if the secondary login is in use
        val restrictedTokenHasMismatch = hasRestrictedTokenMismatch()
        // Either mismatch blocks enabling and disabling alike.
        if (hasUsernameMismatch() || restrictedTokenHasMismatch) {
            showInUseDialog(fragment, restrictedTokenHasMismatch)
            return
        }

        if (enabled) {
            enable(fragment)
        } else {
            disable(fragment)
        }
    }

    private fun onDialogConfirm(
        fragment: AccountSettingsView,
        isCovidRat: Boolean,
        dialog: DialogInterface?,
        which: Int
    ) {
        // Order matters: clear the old login, drop the restricted token if it mismatched, then
        // re-enable.
        resetSecondaryLogin(
            fragment.requireContext()
        )

        if (isCovidRat) {
            removeRestrictedToken()
        }

        reEnable(fragment)
    }
}
