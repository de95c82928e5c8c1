package epic.mychart.android.library.accountsettings

import android.content.Context
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils
import epic.mychart.android.library.customobjects.PhonebookError
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.utilities.AccountDeviceProvider
import epic.mychart.android.library.utilities.JsonParser

/**
 * Quick sign-in on this device.
 */
object QuickLaunchUtils {
    /**
     * Sets up biometric login for the signed-in user: registers this device with the server and
     * keeps the device token for the user. Without biometrics or a user, or when the token cannot be
     * kept, onError runs; a refused or failed registration runs onFailed (with the server's error, if
     * any); onDone runs once it is set up.
     */
    @JvmStatic
    fun setUpBiometricLogin(context: Context, onError: () -> Unit, onFailed: (PhonebookError?) -> Unit, onDone: () -> Unit) {
        val user = WPUser.getCurrentUser()
        if (user == null || !BiometricUtils.isBiometricAvailable(context)) {
            onError()
            return
        }
        SettingsSaver.addDevice(user.username, "", AccountDeviceProvider.getDeviceInfo(), object : SettingsSaver.Callback {
            override fun onSaved(data: String) {
                val response = JsonParser.parse(data, "AddDeviceResponse", AddDeviceResponse::class.java)
                if (response?.status != AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                    onFailed(null)
                    return
                }
                AccountDeviceProvider.setPasscodeUsername(user.username)
                try {
                    AccountDeviceProvider.saveDeviceToken(response.deviceToken)
                } catch (e: Exception) {
                    onError()
                    return
                }
                onDone()
            }

            override fun onError(info: PhonebookError) = onFailed(info)
        })
    }
}
