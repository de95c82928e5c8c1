/*
 * Builds debug headers for outgoing requests from a device identifier, app name, platform name and
 * device name, each filtered to a fixed set of allowed characters. The companion holds one shared
 * instance that each initialize call replaces. Its default has an empty identifier, so both
 * getters return null until initialize supplies one. Identifier, app and platform are cleaned once
 * at construction, while the device name is fetched and cleaned again for every web service
 * header.
 */
package com.brivitra.patientengagement.core.utilities.serverdebug

import android.content.Context
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI

/**
 * Provides server debug headers.
 */
public class ServerDebugProvider private constructor(uniqueID: String, appName: String, platformName: String, deviceName: () -> String) {

    /**
     * Trimming after filtering removes edge spaces that the allowed set keeps; an identifier with
     * no allowed characters ends up empty and turns both headers off.
     */
    private val identifier: String = sanitizeForHeader(uniqueID).trim()
    private val app: String = sanitizeForHeader(appName)
    private val platform: String = sanitizeForHeader(platformName)
    /**
     * Held as a function so the device name is read each time a header is built.
     */
    private var deviceName: () -> String = deviceName
    private fun getDevice(): String { return sanitizeForHeader(deviceName()) }

    /**
     * @return The header to be included in web service requests, or `null` if ineligible.
     */
    public fun getWebServiceHeader(): ServerDebugHeader? {
        if (identifier.isEmpty()) {
            return null
        }
        // Example: "AB12" yields "AB12----------------||app|Android|dev|AB12|", padded to 20
        // characters and then repeated as the last field.
        if (identifier.length < 20) { // Short identifiers are padded to 20 characters and repeated at the end.
            return ServerDebugHeader("Epic-Debug-ID",
                identifier.padEnd(length = 20, padChar = '-') +
                        "||" + app + "|" + platform + "|" + getDevice() + "|" + identifier + "|")
        }
        // Identifiers of 20 or more characters are sent unpadded and are not repeated.
        return ServerDebugHeader("Epic-Debug-ID",
            identifier + "||" + app + "|" + platform + "|" + getDevice() + "|")
    }

    /**
     * @return The header for `Epic-Debug-Device-ID`, or `null` if ineligible.
     */
    public fun getWebPageHeader(): ServerDebugHeader? {
        if (identifier.isEmpty()) {
            return null
        }
        return ServerDebugHeader("Epic-Debug-Device-ID", identifier)
    }


    public companion object {

        private const val allowedHeaderChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_ :;.,\\/\"'?!(){}[]@<>=-+*#\$&`~^%"

        /**
         * Initializes the server debug provider using the [IApplicationComponentAPI] from the [ComponentAPIProvider].
         */
        @JvmStatic
        public fun initialize(context: Context) {
            val applicationAPI = ComponentAPIProvider.getComponentAPIProvider().get(
                ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
            // Without the application API the identifier is empty, which leaves the shared
            // provider with no headers.
            initialize(identifier = applicationAPI?.deviceUId ?: "",
                app = applicationAPI?.getAppDisplayName(context) ?: "",
                platform = "Android",
                device = ::apiDeviceName)
        }

        internal fun initialize(identifier: String, app: String, platform: String, device: () -> String) {
            shared = ServerDebugProvider(uniqueID = identifier, appName = app, platformName = platform, deviceName = device)
        }

        private fun apiDeviceName(): String {
            return ComponentAPIProvider.getComponentAPIProvider().get(
                ComponentAPIKey.Application, IApplicationComponentAPI::class.java)?.deviceName ?: ""
        }

        /**
         * The shared provider, replaced by each call to [initialize].
         */
        @JvmStatic
        public var shared: ServerDebugProvider = ServerDebugProvider("", "", "") { "" }
            private set

        /**
         * Disallowed characters are dropped, not replaced; since the pipe is not in the allowed
         * set, no field can add extra separators.
         */
        private fun sanitizeForHeader(header: String): String {
            val cleaned = header.filter { allowedHeaderChars.contains(it) }
            return cleaned
        }
    }
}
