/*
 * Wraps the account-settings web calls. Every request goes through call, which sends JSON to the
 * Interconnect URL with the signed-in user's token and device ID and passes the parsed JSON
 * object, or a PhonebookError, to one of the callback interfaces. Feature checks read the current
 * user's security points. Both device-saving variants build one parameter map in save, and
 * registerForPush chains a Firebase token lookup into that save before broadcasting the result
 * locally.
 */
package epic.mychart.android.library.accountsettings

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.webservice.IWebService
import com.brivitra.patientengagement.core.webservice.UrlProvider
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import epic.mychart.android.library.customobjects.PhonebookError
import epic.mychart.android.library.customobjects.PhonebookResult
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.utilities.AccountDeviceProvider
import epic.mychart.android.library.utilities.LocationUtil

/**
 * The account's settings on the server: the patient's preferences, the devices registered to the
 * account and their push and appointment-arrival settings, and the push registration of this
 * device.
 */
object SettingsSaver {
    interface PatientPreferencesCallback {
        fun onPatientPreferencesLoaded(response: GetPatientPreferencesResponse)
        fun onPatientPreferencesFailed(info: PhonebookError)
    }

    interface DeviceCallback {
        fun onDeviceLoaded(data: PhonebookResult<Device>)
        fun onDeviceNotLoaded(info: PhonebookError)
    }

    interface Callback {
        fun onSaved(data: String)
        fun onError(info: PhonebookError)
    }

    /**
     * There are three outcomes: saved, refused by the server, or no usable answer; save decides
     * which one applies.
     */
    interface SaveCallback {
        /** The server answered that it did not save. */
        fun OnServerError(info: PhonebookError)

        /** The request did not reach the server or got no answer. */
        fun onFailSave()
        fun onSave()
    }

    /**
     * The local broadcast action, and its boolean extra, that registerForPush sends when it is not
     * silent.
     */
    private const val ACTION_REGISTRATION_COMPLETE =
        "epic.mychart.android.library.broadcast.RegistrationIntentService#ACTION_PUSH_NOTIFICATION_REGISTRATION_COMPLETE"
    private const val EXTRA_REGISTRATION_RESULT = "RegistrationIntentService#EXTRA_PUSH_NOTIFICATION_REGISTRATION_RESULT"

    /**
     * Every feature check below asks whether the current user has the named security point.
     */
    private fun hasFeature(point: String) = WPUser.hasSecurityPointForUser(point, WPUser.getCurrentUser())

    @JvmStatic
    fun isPushAvailable(): Boolean = hasFeature("pushnotifications")

    @JvmStatic
    fun isPreferencesFeatureEnabled(): Boolean = hasFeature("preferences")

    /** The rows that show the patient's preferences (last password change, contact information). */
    @JvmStatic
    fun isPreferencesFeatureAvailable(): Boolean = isPasswordChangeEnabled() || isContactInformationEnabled()

    @JvmStatic
    fun isPasswordChangeEnabled(): Boolean = hasFeature(DeepLinkFeatureIdentifier.CHANGE_PASSWORD.featureString)

    @JvmStatic
    fun isContactInformationEnabled(): Boolean = hasFeature(DeepLinkFeatureIdentifier.PERSONAL_INFORMATION.featureString)

    @JvmStatic
    fun isCommunicationPreferencesEnabled(): Boolean =
        hasFeature(DeepLinkFeatureIdentifier.COMMUNICATION_PREFERENCES.featureString)

    @JvmStatic
    fun getPatientPreferences(callback: PatientPreferencesCallback) {
        // There are no parameters; Gson maps the whole JSON answer onto
        // GetPatientPreferencesResponse.
        call("GetPatientPreferences", emptyMap(), { answer ->
            callback.onPatientPreferencesLoaded(GsonUtil.getGson().fromJson(answer, GetPatientPreferencesResponse::class.java))
        }, callback::onPatientPreferencesFailed)
    }

    @JvmStatic
    fun getDevices(callback: DeviceCallback) {
        // Each element of the Devices array becomes one Device, kept in the server's order.
        call("GetDevices", emptyMap(), { answer ->
            val devices = answer.getAsJsonArray("Devices").map { GsonUtil.getGson().fromJson(it, Device::class.java) }
            callback.onDeviceLoaded(PhonebookResult(devices))
        }, callback::onDeviceNotLoaded)
    }

    /**
     * Registers this device for the user's secondary login; the answer is the server's
     * AddDeviceResponse as JSON.
     */
    @JvmStatic
    fun addDevice(username: String, authCode: String, deviceInfo: String, callback: Callback) {
        // The Android ID comes from this device and not from the caller, so the registration
        // concerns the device running the app.
        val device = AccountDeviceProvider.getCurrentDevice()
        // The answer object is handed back re-serialised as a string, which callers parse as
        // AddDeviceResponse.
        call("AddDevice", mapOf("Username" to username, "AuthCode" to authCode, "Name" to deviceInfo, "AndroidId" to device.androidId),
            { answer -> callback.onSaved(answer.toString()) }, callback::onError)
    }

    /** Saves the device's push status; a new device is added to the account. */
    @JvmStatic
    fun saveDevice(device: Device, isNewDevice: Boolean, callback: SaveCallback) {
        // No extra settings are added, so only the device fields are sent.
        save(device, isNewDevice, emptyMap(), callback)
    }

    /** Saves the device's push status with this device's appointment-arrival setting. */
    @JvmStatic
    fun saveDeviceSettings(device: Device, isNewDevice: Boolean, callback: SaveCallback) {
        // The arrival flag is read at the moment the call is made.
        save(device, isNewDevice, mapOf("AppointmentArrivalEnabled" to LocationUtil.isAppointmentArrivalEnabled()), callback)
    }

    private fun save(device: Device, isNewDevice: Boolean, settings: Map<String, Any?>, callback: SaveCallback) {
        // Settings are appended with map plus, so a settings key equal to a device key would
        // replace the device value.
        val parameters = mapOf(
            "DeviceId" to device.deviceId, "AndroidId" to device.androidId, "Name" to device.name,
            "PushToken" to device.pushToken, "PushStatus" to device.pnStatus.name, "IsNewDevice" to isNewDevice
        ) + settings
        // Success needs Saved to be a JSON true. A false or missing Saved gets an empty
        // PhonebookError, and a transport error reaches onFailSave with its details dropped.
        call("SaveDevice", parameters, { answer ->
            if (answer.get("Saved")?.asBoolean == true) callback.onSave() else callback.OnServerError(PhonebookError())
        }, { callback.onFailSave() })
    }

    /**
     * Asks Firebase messaging for this device's push token and saves the device with it, then
     * broadcasts the outcome (unless silent). Without a token, onFail runs.
     */
    @JvmStatic
    fun registerForPush(context: Context, silent: Boolean, onFail: () -> Unit) {
        val messaging = try {
            FirebaseMessaging.getInstance()
        } catch (e: IllegalStateException) {
            // No Firebase app is set up in this process.
            onFail()
            return
        }
        // The token arrives asynchronously, so this method returns before the save starts.
        messaging.token.addOnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result else null
            // A failed task and a blank token both end in onFail, and nothing is saved.
            if (StringUtils.isNullOrWhiteSpace(token)) {
                onFail()
                return@addOnCompleteListener
            }
            val device = AccountDeviceProvider.getCurrentDevice()
            device.pushToken = token
            // The device is always saved as new, with the freshly fetched token set on the current
            // device record.
            saveDevice(device, true, object : SaveCallback {
                override fun OnServerError(info: PhonebookError) = done(false)
                override fun onFailSave() = done(false)
                override fun onSave() = done(true)

                private fun done(result: Boolean) {
                    // Silent runs still save; only the broadcast is skipped. A failed save
                    // broadcasts false rather than calling onFail.
                    if (!silent) {
                        BroadcastManager.sendLocalBroadcast(context,
                            Intent(ACTION_REGISTRATION_COMPLETE).putExtra(EXTRA_REGISTRATION_RESULT, result))
                    }
                }
            })
        }
    }

    /** A call with the signed-in user's token; its answer is a JSON object. */
    private fun call(endpoint: String, parameters: Map<String, Any?>, onAnswer: (JsonObject) -> Unit, onError: (PhonebookError) -> Unit) {
        // With no signed-in user, the request goes out without the authorization and device-ID
        // headers.
        val userContext = WPUser.getUserContext()
        val user = userContext?.user
        val webService: IWebService<JsonObject> = WebService(true)
        // A blank per-user URL falls back to the global Interconnect URL.
        val base = user?.getWebServiceUrl(UrlType.Interconnect).takeUnless { StringUtils.isNullOrWhiteSpace(it) }
            ?: UrlProvider.getInstance().getUrlString(UrlType.Interconnect)
        // The endpoint is added after a slash, so base B and SaveDevice give B/SaveDevice.
        webService.setUrl("$base/$endpoint")
        webService.setUserAgent(UserAgentProvider.getInstance().userAgentString)
        if (user != null) {
            webService.setAuthorization("MyChart " + user.getToken(TokenType.MyChart))
            webService.addHeader("X-Epic-DeviceID", user.deviceID)
        }
        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
        // The response is parsed into the JsonObject that onAnswer receives, with the user context
        // passed to the processor.
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, JsonObject::class.java, userContext))
        // Every entry is added, null values included.
        parameters.forEach { (name, value) -> webService.addParameter(name, value) }
        // Errors are wrapped in a new PhonebookError that carries the exception, so every caller
        // sees one error type.
        webService.setCompleteListener { onAnswer(it) }
            .setErrorListener { onError(PhonebookError().apply { setException(it) }) }
            .run()
    }
}
