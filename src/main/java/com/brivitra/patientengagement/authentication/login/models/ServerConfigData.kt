/*
 * Carries server settings that Gson reads from a response, storing the two timeouts in the minutes
 * received and exposing them in milliseconds.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.google.gson.annotations.SerializedName

internal class ServerConfigData {

    @SerializedName("AllowedLocales") var allowedLocales: List<String>? = null
    @SerializedName("DefaultLocale") var defaultLocale: String? = null
    /**
     * Raw minutes from the server; if the key is absent it stays 0, which reads back as a timeout
     * of 0 ms.
     */
    @SerializedName("DeviceTimeout") private var deviceTimeoutMinutes:Long = 0
    @SerializedName("IsFinlandEnv") var isFinlandEnv: Boolean = false
    @SerializedName("IsUsingBluetoothBeacons") var isUsingBluetoothBeacons: Boolean = false
    @SerializedName("ReadOnlyServer") var readOnlyServer: Boolean = false
    @SerializedName("RequiresCopyrightLink") var requiresCopyrightLink: Boolean = false
    @SerializedName("ServerPrimaryLocale") var serverPrimaryLocale: String? = null
    @SerializedName("ShowNonProductionWarning") var showNonProductionWarning: Boolean = false
    @SerializedName("TicketTimeout") private var ticketTimeoutMinutes:Long = 0
    @SerializedName("AllowedHosts") var allowedHosts: List<String> = mutableListOf()
    @SerializedName("EducationContentSourceFlags") var educationContentSourceFlags: List<String> = mutableListOf()
    /**
     * Defaults to NewTerms, the same value that TermsStatus.getEnum falls back to.
     */
    @SerializedName("ShowTerms") var showTerms: TermsStatus = TermsStatus.NewTerms

    // Stored in minutes, returned in milliseconds
    var deviceTimeout: Long
        get() = deviceTimeoutMinutes * 1000 * 60
        set(value) {
            // The argument is stored unchanged as minutes, so after setting 5 the getter returns 5
            // * 60 * 1000 = 300000.
            deviceTimeoutMinutes = value
        }

    // Stored in minutes, returned in milliseconds
    var ticketTimeout: Long
        get() = ticketTimeoutMinutes * 1000 * 60
        set(value) {
            // Works like deviceTimeout: setting 20 stores 20 minutes, which reads back as 1200000.
            ticketTimeoutMinutes = value
        }
}
