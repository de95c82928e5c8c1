/*
 * Holds the signed-in user as Gson reads it from the login response, and answers the session
 * interfaces from that data. Yearly feature bitmasks are kept raw and turned into sets on first
 * read. The session ticket is also built lazily, from the raw ticket string and the encryption
 * method, so both fields must be filled before ticket is first touched. Patient lookups and
 * profile updates go through the first patientData entry when isPatient is set, and the token
 * string is built from the ticket.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.graphics.Bitmap

import com.brivitra.patientengagement.authentication.models.SessionTicket
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.session.IPEPatientIndex
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.google.gson.annotations.SerializedName

open class MyChartUser: MyChartPerson(), IPEUser, IPEPatientIndex {

    /**
     * Raw bitmask from the response, one per year, read once by the matching lazy property below.
     */
    @SerializedName("Available2011Features") private var _available2011Features: Long = 0
    @SerializedName("Available2012Features") private var _available2012Features: Long = 0
    @SerializedName("Available2013Features") private var _available2013Features: Long = 0
    @SerializedName("Available2014Features") private var _available2014Features: Long = 0
    @SerializedName("Available2015Features") private var _available2015Features: Long = 0
    @SerializedName("Available2016Features") private var _available2016Features: Long = 0
    @SerializedName("Available2017Features") private var _available2017Features: Long = 0
    @SerializedName("Available2018Features") private var _available2018Features: Long = 0
    @SerializedName("Available2019Features") private var _available2019Features: Long = 0
    @SerializedName("Available2020Features") private var _available2020Features: Long = 0
    @SerializedName("Available2021Features") private var _available2021Features: Long = 0
    @SerializedName("Available2022Features") private var _available2022Features: Long = 0
    @SerializedName("Available2023Features") private var _available2023Features: Long = 0
    @SerializedName("Available2024Features") private var _available2024Features: Long = 0
    @SerializedName("Available2025Features") private var _available2025Features: Long = 0

    /**
     * Computed on first access and then cached, so later changes to the raw field are not seen;
     * the transient delegate keeps Gson from writing or reading the cache.
     */
    @delegate:Transient val available2011Features by lazy {EpicServicesAvailable2011.toEnumSet(_available2011Features)}
    @delegate:Transient val available2012Features by lazy {EpicServicesAvailable2012.toEnumSet(_available2012Features)}
    @delegate:Transient val available2013Features by lazy {EpicServicesAvailable2013.toEnumSet(_available2013Features)}
    @delegate:Transient val available2014Features by lazy {EpicServicesAvailable2014.toEnumSet(_available2014Features)}
    @delegate:Transient val available2015Features by lazy {EpicServicesAvailable2015.toEnumSet(_available2015Features)}
    @delegate:Transient val available2016Features by lazy {EpicServicesAvailable2016.toEnumSet(_available2016Features)}
    @delegate:Transient val available2017Features by lazy {EpicServicesAvailable2017.toEnumSet(_available2017Features)}
    @delegate:Transient val available2018Features by lazy {EpicServicesAvailable2018.toEnumSet(_available2018Features)}
    @delegate:Transient val available2019Features by lazy {EpicServicesAvailable2019.toEnumSet(_available2019Features)}
    @delegate:Transient val available2020Features by lazy {EpicServicesAvailable2020.toEnumSet(_available2020Features)}
    @delegate:Transient val available2021Features by lazy {EpicServicesAvailable2021.toEnumSet(_available2021Features)}
    @delegate:Transient val available2022Features by lazy {EpicServicesAvailable2022.toEnumSet(_available2022Features)}
    @delegate:Transient val available2023Features by lazy {EpicServicesAvailable2023.toEnumSet(_available2023Features)}
    @delegate:Transient val available2024Features by lazy {EpicServicesAvailable2024.toEnumSet(_available2024Features)}
    @delegate:Transient val available2025Features by lazy {EpicServicesAvailable2025.toEnumSet(_available2025Features)}

    @SerializedName("BannerLogoFileName") var bannerLogoFileName: String? = null

    @SerializedName("AllowedHosts") var allowedHosts: MutableList<String> = mutableListOf()
    @SerializedName("IsAdmitted") private var isAdmitted: Boolean = false
    @SerializedName("IsCareCompanionEnrolled") var isCareCompanionEnrolled: Boolean = false
        private set
    @SerializedName("IsCareCompanionProxy") private var isInED: Boolean = false
    @SerializedName("IsPatient") var isPatient: Boolean = false
    @SerializedName("LaunchedForTheUserContext") var isLaunchedForTheUserContext: Boolean = false
    @SerializedName("MyChartBrandingConfigurationUrl") var myChartBrandingConfigurationUrl: String? = null
    @SerializedName("NowContextID") private var nowContextId: String? = null
    /**
     * Has no SerializedName, so Gson matches the JSON key patientData by field name; in this class
     * only the first entry is read, and only when isPatient is true.
     */
    var patientData: MutableList<MyChartPatient> = mutableListOf()
    @SerializedName("SSOUsernameForCache") var ssoUsernameForCache: String? = null
    @SerializedName("AuthUsername") @JvmField var username: String = ""
    /**
     * Guards the ticket lazy initializer, and is reset in a finally block even when that
     * initializer returns null or throws.
     */
    private var ticketIsInitializing: Boolean = false
    @SerializedName("Ticket")
    private var unencryptedTicketValue: String? = null
        /**
         * While the ticket is being built this getter reads the raw field, so the lazy ticket is not entered recursively
         */
        get() {
            return if (ticketIsInitializing) field else ticket?.unencryptedValue
        }
        set(value) {
            // Gson fills this field by reflection, skipping the setter. When code calls the
            // setter, reading ticket here first builds the lazy ticket from the value just stored
            // if it does not yet exist, then passes the same value to updateTicket.
            field = value
            ticket?.updateTicket(value)
        }
    /**
     * Built once from the raw ticket and selectedEncryptionMethod. If the unwrapped raw value is
     * null, the lazy caches null, so ticket stays null for the object's life and setToken then
     * changes nothing.
     */
    @delegate:Transient val ticket: SessionTicket? by lazy {
        try {
            ticketIsInitializing = true
            SessionTicket(StringUtils.unwrap(unencryptedTicketValue) ?: return@lazy null, selectedEncryptionMethod)
        } finally {
            ticketIsInitializing = false
        }
    }
    /**
     * Read by the ticket initializer on first access, so it must hold its final value before then;
     * changing it afterwards does not reach a ticket already built.
     */
    @SerializedName("Method") internal var selectedEncryptionMethod: TicketEncryptionMethod = TicketEncryptionMethod.NO_ENCRYPTION

    enum class TicketEncryptionMethod(val value: Int) {
        @SerializedName("1")
        NO_ENCRYPTION(1),

        @SerializedName("2")
        AES128_ENCRYPTION(2);

        companion object {
            /**
             * Maps a wire integer to a constant and falls back to NO_ENCRYPTION for any unknown
             * value, so 7 gives NO_ENCRYPTION.
             */
            fun getEnum(value: Int): TicketEncryptionMethod {
                return TicketEncryptionMethod.entries.find {it.value == value} ?: NO_ENCRYPTION
            }
        }
    }

    override fun getCommandLocaleString(): String? {
        return ComponentAPIProvider.get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)?.commandLocale?.commandCode
    }

    /**
     * Prefers the patient's full name; when there is no patient or its unwrapped name is null, it
     * falls back to legalName from the base person.
     */
    override fun getFullname(): String? {
        val patient = getPatient()
        return StringUtils.unwrap(patient?.fullname) ?: legalName
    }

    /**
     * Returns an empty string rather than null when the application component lookup yields null.
     */
    override fun getDeviceID(): String {
        return ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)?.deviceUId ?: ""
    }

    override fun getUsername(): String {
        return username
    }

    override fun isRestrictedToProxySubjectAccess(): Boolean {
        return _isRestrictedToProxySubjectAccess
    }
    @SerializedName("IsRestrictedToProxySubject") private var _isRestrictedToProxySubjectAccess: Boolean = false

    override fun getPatient(): IPEPatient? {
        return if (isPatient) patientData.firstOrNull() else null
    }

    /**
     * Both this and getPatient read isPatient, so the index (0 or -1) always agrees with whether
     * getPatient returns the first entry.
     */
    override fun getPatientIndex(): Int {
        return if (isPatient) 0 else -1
    }

    /** A user outside the app's own session (a restricted-access login) has no idle timer; WPUser answers the SDK's. */
    override fun isTimeout(): Boolean = false

    /**
     * tokenType is ignored, and with no ticket the token is dropped.
     */
    override fun setToken(token: String, tokenType: TokenType) {
        ticket?.updateTicket(token)
    }

    override fun getToken(tokenType: TokenType): String {
        return when (tokenType) {
            // Joins username, ticket value and encryption code with colons: user abc, ticket value
            // T and AES128 give abc:T:2. Other token types and a null ticket yield an empty
            // string.
            TokenType.MyChart -> if (ticket != null) "$username:${ticket!!.value}:${ticket!!.encryptionMethod.value}" else ""
            else -> ""
        }
    }

    override fun updateColorIndex(colorIndex: Int) {
        // The patient (the first patientData entry, when isPatient) is updated before the person
        // record so both copies stay in step; nickname and photo follow the same order.
        getPatient()?.updateColorIndex(colorIndex)
        super.updateColorIndex(colorIndex)
    }

    override fun updateNickname(nickname: String?) {
        getPatient()?.updateNickname(nickname)
        super.updateNickname(nickname)
    }

    override fun updatePhoto(photo: Bitmap?) {
        getPatient()?.updatePhoto(photo)
        super.updatePhoto(photo)
    }
}
