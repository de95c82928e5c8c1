package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.Device
import epic.mychart.android.library.accountsettings.SettingsSaver
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel
import epic.mychart.android.library.customactivities.MyChartActivity
import epic.mychart.android.library.customobjects.PhonebookError
import epic.mychart.android.library.dialogs.DialogUtil
import epic.mychart.android.library.utilities.AccountDeviceProvider
import epic.mychart.android.library.utilities.ErrorDialogUtil

/**
 * Settings item for enabling/disabling push notifications
 */
class PushNotificationSettingItem(viewModel: AccountSettingsViewModel, context: Context) :
    ToggleSettingItem(
        viewModel, context, context.getString(R.string.wp_account_settings_push_notification_title),
        context.getString(R.string.wp_account_settings_push_notification_description)
    ) {

    /**
     * Reading settingEnabledState here creates the lazy state. It ends up holding isPushAllowed, which
     * is always false in preview mode.
     */
    init {
        // Initialize values
        settingEnabledState.value = isPushAllowed(context, viewModel)
        // This item shows an inline switch, unlike the base default of false.
        inlineSwitchState.value = true
    }

    /**
     * Attempts to toggle the status of push notifications to enabled or disabled based on clicking the toggle
     */
    private fun enablePush(fragment: AccountSettingsView) {
        // If already enabled, just return
        if (AccountDeviceProvider.getCurrentDevice().getPnStatus() == Device.PnStatus.ON) {
            return
        }

        // This reference is the one changed to ON, passed to the save and reverted by every
        // failure path below.
        val currentDevice = AccountDeviceProvider.getCurrentDevice()
        val token = AccountDeviceProvider.getCurrentDevice().getPushToken()
        val androidID = AccountDeviceProvider.getCurrentDevice().getAndroidId()

        // Without a push token or an Android ID, register for push instead of saving the device
        if (token == null || token.isBlank() || androidID == null || androidID.isBlank()) {
            // ON is set and persisted before registration starts, so the failure lambda must undo
            // both. Success is handled in onRegistrationResult.
            viewModel.refreshing.value = true
            currentDevice.setPnStatus(Device.PnStatus.ON)
            Device.savePnStatus(currentDevice.getPnStatus())
            SettingsSaver.registerForPush(
                fragment.requireContext(),
                false
            ) {
                // Registration failure only reverts to OFF. Unlike the save failures below, it
                // shows no error dialog and does not refresh settingEnabledState.
                revertToOff(currentDevice)
            }
            return
        }
        // Turn pn on locally
        currentDevice.setPnStatus(Device.PnStatus.ON)
        // ON is persisted locally before the server save, so OnServerError and onFailSave must
        // both restore OFF.
        Device.savePnStatus(currentDevice.getPnStatus())
        viewModel.refreshing.value = true

        // Save preference
        SettingsSaver.saveDevice(
            currentDevice,
            false,
            object : SettingsSaver.SaveCallback {
                /**
                 * Occurs when a response from the server was received but the returned save status code indicated its failure.
                 *
                 * @param info The server error info.
                 */
                override fun OnServerError(info: PhonebookError) {
                    // A server error and a failed save are handled the same way: stop refreshing,
                    // restore OFF, then show the generic error.
                    viewModel.refreshing.value = false

                    // Revert to previous state
                    currentDevice.setPnStatus(Device.PnStatus.OFF)
                    Device.savePnStatus(currentDevice.getPnStatus())

                    // Inform the user of the error
                    ErrorDialogUtil.showGenericError(fragment.requireContext())
                }

                /** Occurs when the device information fails to save. */
                override fun onFailSave() {
                    viewModel.refreshing.value = false

                    // Revert to previous state
                    currentDevice.setPnStatus(Device.PnStatus.OFF)
                    Device.savePnStatus(currentDevice.getPnStatus())

                    // Inform the user of the error
                    ErrorDialogUtil.showGenericError(fragment.requireContext())
                }

                /** Occurs when the device information saves successfully. */
                override fun onSave() {
                    viewModel.refreshing.value = false

                    // Update local push settings
                    Device.setPnStatusChanged(true)
                    Device.savePnStatus(currentDevice.getPnStatus())
                    val context = fragment.requireContext()
                    // This is recomputed rather than set to true, so the toggle stays off if
                    // system notifications were disabled while the save was running.
                    this@PushNotificationSettingItem.settingEnabledState.value =
                        isPushAllowed(context, viewModel)
                    viewModel.loadDevices(fragment.requireContext())
                }
            })
    }

    /**
     * Undoes the ON set before registration, both in memory and in saved state.
     */
    private fun revertToOff(currentDevice: Device) {
        viewModel.refreshing.value = false

        // Revert to previous state
        currentDevice.setPnStatus(Device.PnStatus.OFF)
        Device.savePnStatus(currentDevice.getPnStatus())
    }

    /**
     * True only when system notifications are on and the device status is ON, and never in
     * preview.
     */
    override fun isEnabled(context: Context): Boolean {
        return isPushAllowed(context, viewModel)
    }

    override fun isAccessible(context: Context): Boolean {
        return SettingsSaver.isPushAvailable()
    }

    /**
     * Acts only when the request differs from the current state; a matching request does nothing.
     */
    override fun setEnabled(fragment: AccountSettingsView, enabled: Boolean) {
        // if trying to enable but push is not properly enabled
        if (enabled && !isEnabled(fragment.requireContext())) {
            requestNotificationPermission(fragment)
        } else if (!enabled && isEnabled(fragment.requireContext())) { // if trying to disable but push is enabled
            // !enabled is always true in this branch, so the disable always goes through the
            // server save path.
            applyPushStatus(fragment.requireContext(), !enabled)
        }
    }

    /**
     * The title is empty; the message names the app and offers a shortcut to its system settings.
     */
    fun showNotificationDeniedDialog(fragment: AccountSettingsView) {
        DialogUtil.showConfirmation(
            fragment.requireContext(),
            "",
            fragment.requireContext().getString(
                R.string.wp_pn_not_allowed_message,
                fragment.requireContext().getString(R.string.app_name)
            ),
            fragment.requireContext().getString(R.string.wp_pn_go_to_settings_button),
            fragment.requireContext().getString(R.string.wp_pn_nevermind_button),
            OpenAppSettingsListener(fragment)
        )
    }

    /**
     * onGranted re-enters this method, so the system check below decides whether enablePush runs.
     */
    private fun requestNotificationPermission(view: AccountSettingsView) {
        // Notifications are already allowed by the system
        if (NotificationManagerCompat.from(view.requireContext())
                .areNotificationsEnabled()
        ) {
            enablePush(view)
            return
        }

        // No notification permission to request, so point the user to the app settings
        if (PermissionGroup.NOTIFICATION.getPermissions().size == 0) {
            showNotificationDeniedDialog(view)
        } else {
            // The as? cast passes null when the view's activity is not a MyChartActivity.
            PermissionUtil.requestPermission(
                view.activity as? MyChartActivity,
                PermissionGroup.NOTIFICATION,
                object : PermissionUtil.PermissionCallback {
                    // Denied, permanently denied and cancelled all lead to the same settings
                    // dialog.
                    override fun onDenied() {
                        showNotificationDeniedDialog(view)
                    }

                    override fun onPermanentlyDenied() {
                        showNotificationDeniedDialog(view)
                    }

                    override fun onCancelled() {
                        showNotificationDeniedDialog(view)
                    }

                    override fun onGranted() {
                        requestNotificationPermission(view)
                    }
                }
            )
        }
    }

    /**
     * A missing extra defaults to false and is treated as a failed registration.
     */
    fun onRegistrationResult(context: Context, intent: Intent) {
        val isStorePushEnabledSuccess =
            intent.getBooleanExtra(
                "RegistrationIntentService#EXTRA_PUSH_NOTIFICATION_REGISTRATION_RESULT",
                false
            )
        if (!isStorePushEnabledSuccess) {
            // Only the in-memory status is set OFF here; the UI values below are refreshed either
            // way.
            AccountDeviceProvider.getCurrentDevice().setPnStatus(Device.PnStatus.OFF)
        }
        this@PushNotificationSettingItem.viewModel.refreshing.value = false
        this@PushNotificationSettingItem.settingEnabledState.value =
            isPushAllowed(context, viewModel)
        this@PushNotificationSettingItem.viewModel.loadDevices(context)
    }

    /**
     * With fromToggle true the OFF status is saved to the server and restored to ON on failure;
     * otherwise it is applied locally only.
     */
    fun applyPushStatus(context: Context, fromToggle: Boolean) {
        val currentDevice = AccountDeviceProvider.getCurrentDevice()

        // If disabled locally, no need to bother making the calls
        if (currentDevice.getPnStatus() == Device.PnStatus.OFF) {
            return
        }

        // Turn pn off locally
        currentDevice.setPnStatus(Device.PnStatus.OFF)
        if (fromToggle) {
            viewModel.refreshing.value = true

            // Save preference
            SettingsSaver.saveDevice(
                currentDevice,
                false,
                object : SettingsSaver.SaveCallback {
                    /**
                     * Occurs when a response from the server was received but the returned save status code indicated its failure.
                     *
                     * @param info The server info.
                     */
                    override fun OnServerError(info: PhonebookError) {
                        viewModel.refreshing.value = false

                        // Revert to previous state
                        currentDevice.setPnStatus(Device.PnStatus.ON)
                        Device.savePnStatus(currentDevice.getPnStatus())

                        // Inform the user of the error
                        ErrorDialogUtil.showGenericError(context)
                    }

                    /** Occurs when the device information fails to save. */
                    override fun onFailSave() {
                        viewModel.refreshing.value = false

                        // Revert to previous state
                        currentDevice.setPnStatus(Device.PnStatus.ON)
                        Device.savePnStatus(currentDevice.getPnStatus())

                        // Inform the user of the error
                        ErrorDialogUtil.showGenericError(context)
                    }

                    /** Occurs when the device information saves successfully. */
                    override fun onSave() {
                        viewModel.refreshing.value = false
                        Device.setPnStatusChanged(true)
                        Device.savePnStatus(currentDevice.getPnStatus())
                        settingEnabledState.value =
                            isPushAllowed(
                                context,
                                viewModel
                            )
                        viewModel.loadDevices(context)
                    }
                })
        } else {
            // On the local path, refreshing is cleared even though it was never set here.
            viewModel.refreshing.value = false
            Device.setPnStatusChanged(true)
            Device.savePnStatus(currentDevice.getPnStatus())
            settingEnabledState.value =
                isPushAllowed(context, viewModel)
            viewModel.loadDevices(context)
        }
    }

    companion object {
        /**
         * Determines if the current device is able to receive push notifications
         *
         * @param context The context
         * @param viewModel The account settings view model
         *
         * @return True if push notifications are enabled, and false otherwise
         */
        fun isPushAllowed(
            context: Context,
            viewModel: AccountSettingsViewModel
        ): Boolean {
            // Preview mode never reports push as allowed, whatever the device or system state.
            if (viewModel.preview) {
                return false
            }
            val currentDevice = AccountDeviceProvider.getCurrentDevice()
            val notificationsEnabled =
                NotificationManagerCompat.from(context).areNotificationsEnabled()
            // currentDevice is null-checked here but not in the enable paths above.
            return notificationsEnabled &&
                    currentDevice != null &&
                    currentDevice.getPnStatus() == Device.PnStatus.ON
        }

        /**
         * Determines if push notifications are on for the current device found in the given list.
         *
         * @param devices The list of user devices
         *
         * @return True if the status is "on" and false otherwise
         */
        @JvmStatic
        fun isDevicePushOn(devices: List<Device>): Boolean {
            // A device matches by equality with the current device. An empty list or no match
            // gives false.
            val currentDevice = devices.firstOrNull { dev ->
                dev == AccountDeviceProvider.getCurrentDevice()
            }
                ?: return false
            return currentDevice.getPnStatus() == Device.PnStatus.ON
        }
    }
}
