/*
 * Drives a settings toggle for appointment arrival. The toggle's on/off value always follows
 * whether location services are on for the device, not a stored preference. Turning it on opens
 * the arrival setup activity. Turning it off opens the disable view. After either screen returns,
 * the toggle is read again from location services. The device settings are saved to the server
 * only when the disable screen returns OK.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.app.Activity
import android.content.Context
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.SettingsSaver
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel
import epic.mychart.android.library.accountsettings.accountsettings.appointmentarrival.DisableAppointmentArrivalView
import epic.mychart.android.library.general.AccessResult
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.location.AppointmentLocationManager
import epic.mychart.android.library.location.activities.AppointmentArrivalSetupActivity
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.AccountDeviceProvider
import epic.mychart.android.library.utilities.LocationUtil

class AppointmentArrivalSetting(
    viewModel: AccountSettingsViewModel,
    context: Context
) : ToggleSettingItem(
    viewModel,
    context,
    title = context.getString(R.string.wp_account_settings_appointment_arrival_title),
    description = context.getString(
        if (WebServer.current?.isBluetoothLocationServicesSwitchEnabled == true) {
            R.string.wp_account_settings_appointment_arrival_description_with_bluetooth
        } else {
            R.string.wp_account_settings_appointment_arrival_description
        }
    )
) {

    init {
        // Starts the toggle from the live location-service state. The second line sets
        // inlineSwitchState to false.
        settingEnabledState.value = isLocationServiceEnabled(context)
        inlineSwitchState.value = false
    }

    override fun isAccessible(context: Context): Boolean {
        val accessResult = AppointmentLocationManager.getAccessResult(context)
        // The item stays available for three results: access allowed, feature setting off, and
        // missing app permission. Any other AccessResult makes it unavailable.
        return accessResult == AccessResult.ACCESS_ALLOWED ||
                accessResult == AccessResult.FEATURE_SETTING_DISABLED ||
                accessResult == AccessResult.MISSING_APP_PERMISSION
    }

    // No cached value is kept; each call asks LocationUtil again.
    override fun isEnabled(context: Context): Boolean {
        return isLocationServiceEnabled(context)
    }

    override fun setEnabled(fragment: AccountSettingsView, enabled: Boolean) {
        when (enabled) {
            true -> {
                // If we're enabling, launch the location setup activity.
                val userContext = WPUser.getUserContext()
                // Whatever the setup activity returns, the callback runs. The resultCode is
                // ignored here.
                fragment.launchForResult(
                    AppointmentArrivalSetupActivity.makeIntent(fragment.requireContext(), userContext)!!
                ) { _ ->
                    // Sync the toggle with the current location setting
                    settingEnabledState.value = isLocationServiceEnabled(fragment.requireContext())
                    // Reports that setup is done whether the user finished it or backed out.
                    AppointmentLocationManager.onArrivalSetupFinished(fragment.requireContext())
                }
            }
            false -> {
                // If we're disabling, launch the disable appointment arrival view.
                fragment.launchForResult(DisableAppointmentArrivalView.createIntent(fragment.requireContext())) { result ->
                    settingEnabledState.value = isLocationServiceEnabled(fragment.requireContext())

                    // If the view returned OK, save the settings.
                    if (result.resultCode == Activity.RESULT_OK) {
                        saveLocationSettings(fragment.requireContext())
                    }
                }
            }
        }
    }

    private fun isLocationServiceEnabled(context: Context): Boolean {
        return LocationUtil.isLocationServiceEnabled(context)
    }

    // Saves the current device with false as the second argument. DeviceSaveCallback shows a
    // generic error on failure and marks settings as changed on success.
    private fun saveLocationSettings(context: Context) {
        SettingsSaver.saveDeviceSettings(
            AccountDeviceProvider.getCurrentDevice(),
            false,
            DeviceSaveCallback(context)
        )
    }
}
