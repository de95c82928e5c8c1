/*
 * Lets the user turn biometric login on and off from account settings as a secondary login method.
 * Enabling and disabling each start with a confirmation alert. Confirming enable calls reEnable,
 * which raises the view model's refreshing flag and starts QuickLaunchUtils biometric setup with
 * three callbacks, each of which lowers that flag again. Confirming disable removes the login
 * through OrgUtils. After a change, settingEnabledState is recomputed from isCurrentlyEnabled,
 * which compares data saved on the device with the signed-in user.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.QuickLaunchUtils
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel
import epic.mychart.android.library.customactivities.MyChartActivity
import epic.mychart.android.library.customobjects.PhonebookError
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.utilities.AccountDeviceProvider
import epic.mychart.android.library.utilities.OrgUtils

/**
 * An AccountSetting that allows user to enable and disable biometric login
 */
class BiometricLoginSetting(viewModel: AccountSettingsViewModel, context: Context) :
    SecondaryLoginSettingItem(
        viewModel = viewModel,
        context = context,
        title = context.getString(R.string.wp_account_settings_use_biometrics_title),
        description = null
    ) {
    override val method: SecondaryLoginMethod = SecondaryLoginMethod.BIOMETRIC

    override fun isSecondaryLoginInUse(): Boolean = false

    /**
     * All three conditions must hold, so a saved username that matches the current user but has no
     * saved salt still reports false.
     */
    override fun isCurrentlyEnabled(): Boolean {
        val deviceUsername = AccountDeviceProvider.getSavedUsername()
        val username = WPUser.getCurrentUser()?.username
        val hasToken = AccountDeviceProvider.hasToken()
        val hasSalt = AccountDeviceProvider.hasSalt()
        return StringUtils.isEqual(username, deviceUsername) && hasToken && hasSalt
    }

    /**
     * A preview view model never allows toggling; otherwise the organization must allow biometric
     * login and the device must also have biometrics available.
     */
    override fun canToggle(context: Context): Boolean {
        if (viewModel.preview) {
            return false
        }
        return OrgUtils.isBiometricLoginAllowed() && BiometricUtils.isBiometricAvailable(context)
    }

    /**
     * Reached from the enable alert's positive button; refreshing stays true until one of the
     * three setup callbacks below runs and clears it.
     */
    override fun reEnable(fragment: AccountSettingsView) {
        viewModel.refreshing.value = true
        QuickLaunchUtils.setUpBiometricLogin(
            fragment.requireContext(),
            {
                onBiometricError(fragment)
            },
            {
                onBiometricComplete(fragment, it)
            },
            {
                onBiometricDisabled(fragment)
            }
        )
    }

    /**
     * Shows a confirmation alert instead of enabling at once, and returns without showing anything
     * if the fragment has no activity.
     */
    override fun enable(fragment: AccountSettingsView) {
        val context = fragment.requireContext()
        val activity = fragment.activity ?: return
        val manager = activity.supportFragmentManager ?: return

        val alert = AlertUtil.makeAlertFragment(
            fragment.requireContext(),
            ContextProvider.getThemeForCurrentOrganization(),
            context.getString(R.string.wp_biometric_add_title),
            context.getString(R.string.wp_biometric_add_message),
            true
        )
        val fullText = context.getString(R.string.wp_biometric_new_title)
        alert.addPositiveButton(fullText) { _, _ ->
            reEnable(fragment)
        }
        // The negative button gets a null listener, so it only dismisses the alert and leaves the
        // setting unchanged.
        alert.addNegativeButton(context.getString(R.string.wp_biometric_add_messagenegbutton), null)
        alert.show(manager, null)
    }

    /**
     * Mirrors enable: only the positive button leads to removal, through onRemoveConfirmed.
     */
    override fun disable(fragment: AccountSettingsView) {
        val context = fragment.requireContext()
        val activity = fragment.activity ?: return
        val manager = activity.supportFragmentManager ?: return

        val alert = AlertUtil.makeAlertFragment(
            fragment.requireContext(),
            ContextProvider.getThemeForCurrentOrganization(),
            context.getString(R.string.wp_biometric_remove_title),
            context.getString(R.string.wp_biometric_remove_message),
            true
        )
        val fullText = context.getString(R.string.wp_biometric_remove_messageposbutton)
        alert.addPositiveButton(fullText) { _, _ ->
            onRemoveConfirmed(fragment)
        }
        alert.addNegativeButton(context.getString(R.string.wp_biometric_remove_messagenegbutton), null)
        alert.show(manager, null)
    }

    // Helper callbacks

    private fun onBiometricError(fragment: AccountSettingsView) {
        showError(fragment, R.string.wp_generic_badbiometricsecurityerror_report, R.string.wp_generic_badsecurityerrortitle)
        viewModel.refreshing.value = false
    }

    private fun onBiometricComplete(fragment: AccountSettingsView, error: PhonebookError?) {
        if (error != null) {
            (fragment.activity as? MyChartActivity)?.displayError(error, true)
        } else {
            showError(fragment, R.string.wp_add_biometric_failed)
        }
        viewModel.refreshing.value = false
    }

    /**
     * Reads the stored state again instead of assuming a value, then has the view model reload its
     * device list before clearing refreshing.
     */
    private fun onBiometricDisabled(fragment: AccountSettingsView) {
        settingEnabledState.value = isCurrentlyEnabled()
        viewModel.loadDevices(fragment.requireContext())
        viewModel.refreshing.value = false
    }

    /**
     * After removal the toggle shows whatever isCurrentlyEnabled now reports rather than a fixed
     * false.
     */
    private fun onRemoveConfirmed(fragment: AccountSettingsView) {
        OrgUtils.removeBiometricLogin(fragment.requireContext())
        settingEnabledState.value = isCurrentlyEnabled()
    }

    /**
     * With a title, shows an alert built from both resources; without one, shows only the message
     * through showErrorMessage. Nothing appears if the activity is not a MyChartActivity.
     */
    private fun showError(fragment: AccountSettingsView, messageResId: Int, titleResId: Int? = null) {
        if (titleResId != null) {
            (fragment.activity as? MyChartActivity)?.showAlert(
                messageResId,
                titleResId,
                false
            )
        } else {
            (fragment.activity as? MyChartActivity)?.showErrorMessage(messageResId)
        }
    }

}
