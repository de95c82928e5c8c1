package epic.mychart.android.library.general

import android.content.Context
import android.graphics.Bitmap
import com.brivitra.patientengagement.authentication.login.models.IFeatureBit
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.FeatureLoadStatus
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI
import com.brivitra.patientengagement.core.images.IImageLoaderListener
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.images.PersonPhotoDataSource
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.AuditUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.api.interfaces.IWPPatient
import epic.mychart.android.library.api.interfaces.IWPPerson
import epic.mychart.android.library.api.interfaces.IWPPersonPhotoListener
import epic.mychart.android.library.api.interfaces.IWPUser
import epic.mychart.android.library.healthlinks.ExternalAccountInfo
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.timer.SessionTimer
import epic.mychart.android.library.timer.SessionTimerController
import epic.mychart.android.library.utilities.AuditLog
import epic.mychart.android.library.webapp.LoginTokenRequester
import epic.mychart.android.library.webapp.WebAppLauncher

class WPUser : MyChartUser(), IWPUser {

    /**
     * The index of the active patient context
     */
    private var activeIndex = -1

    @get:JvmName("isProxyLocked") var isProxyLocked = false

    /**
     * Whether or not this user is fully authenticated
     */
    var isFullyAuthenticated = false

    fun getPatientAt(patientIndex: Int): WPPatient? {
        var patient: WPPatient? = null
        // Out-of-range indexes and -1 yield null rather than throwing.
        if (patientIndex != -1 && patientData.isNotEmpty() && patientData.size > patientIndex) {
            val obj: Any = patientData.get(patientIndex)
            if (obj is WPPatient) {
                patient = obj
            }
        }
        return patient
    }

    fun getPersonAt(index: Int): MyChartPerson {
        val patientAt = getPatientAt(index)

        // Falls back to the user itself when the index has no patient.
        return if (patientAt != null) patientAt else this
    }

    override fun getAccountId(): String? {
        return accountId
    }

    override fun isTimeout(): Boolean {
        return SessionTimer.isTimedOut()
    }

    override fun asUser(): WPUser {
        return this
    }

    override fun asPatient(): IWPPatient? {
        return patient as IWPPatient?
    }

    /**
     * Whether or not this user is not a patient or has a context other than the first one active
     */
    val hasActiveProxy: Boolean
        get() = !isPatient || activeIndex > 0

    val patientList: MutableList<WPPatient>
        get() = patientData as MutableList<WPPatient>

    val activePatient: WPPatient?
        get() = getPatientAt(activeIndex)

    override fun getFeatureLoadStatus(): FeatureLoadStatus? {
        return getFeatureLoadStatusByAccount(accountId)
    }

    override fun hasSecurityPoint(point: String): Boolean {
        val patient = patient
        // Feature checks use the patient record when it is a MyChartPatient, otherwise this user's
        // own feature information.
        val year: MyChartPerson = if (patient is MyChartPatient) {
            patient
        } else {
            this
        }
        return year.getFeatureInformation().featureEnabled(point)
    }


    override fun setToken(token: String, tokenType: TokenType) {
        super.setToken(token, tokenType)
        // Every new token restarts the session timeout.
        SessionTimerController.resetTimer()
    }

    override fun getPhoto(context: Context?, forceDefault: Boolean, listener: IWPPersonPhotoListener?): Bitmap? {
        return PatientAvatars.getPhoto(context, this, forceDefault, listener)
    }

    override fun updatePhoto(photo: Bitmap?) {
        super.updatePhoto(photo)
        ImageLoader.invalidateCache(PersonPhotoDataSource(this, null, null))
    }

    override fun getPhoto(context: Context?, forceDefault: Boolean, listener: IImageLoaderListener?): Bitmap? {
        return PatientAvatars.getPhoto(context, this, forceDefault, listener)
    }

    override fun getColor(context: Context): Int {
        val patient = patient
        return if (patient != null) {
            patient.getColor(context)
        } else PatientAvatars.getColor(context, this)
    }

    override fun getTextColor(context: Context): Int {
        val patient = patient
        return if (patient != null) {
            patient.getTextColor(context)
        } else PatientAvatars.getTextColor(context, this)
    }

    override fun isProxySubject(): Boolean {
        return false
    }

    /**
     * Sets the currently active patient context at [index].
     *
     * @param context The Android [Context] that should be used to launch any
     * associated web apps if necessary
     * @param index The index of the patient context to switch to
     */
    fun switchPatientContext(context: Context?, index: Int) {
        switchPatientContext(context, index, true, false)
    }

    /**
     * Sets the currently active patient context at [index].
     *
     * @param context The Android [Context] that should be used to launch any
     * associated web apps if necessary
     * @param index The index of the patient context to switch to
     * @param launchWebApp Whether or not to automatically launch a web app after patient
     * context information is updated
     * @param suppressLog Whether or not to suppress the audit log entry for the context switch
     */
    fun switchPatientContext(
        context: Context?,
        index: Int,
        launchWebApp: Boolean = true,
        suppressLog: Boolean = false
    ) {
        // Trigger a patient context change, if necessary
        val previousIndex = activeIndex
        // Selecting the current index again does nothing: no audit entries, no reset and no web
        // app launch.
        if (previousIndex != index) {
            // If the user is currently viewing a proxy subject, add a log message to indicate
            // that the proxy context is being exited.
            if (previousIndex >= 0 && hasActiveProxy) {
                AuditLog.log(
                    AuditEntry(
                        AuditUtil.LogType.ProxyExit, AuditUtil.CommandActionType.Get, "Leaving proxy context"
                    ), true
                )
            }

            // Add a log message to indicate which context is being switched to
            val patient = getPatientAt(index)

            // An index with no patient skips the context entries but still clears logs, updates
            // activeIndex and notifies listeners.
            if (patient != null) {
                if (!suppressLog) {
                    val logIDType =
                        if (patient.accountIdType == IAuthenticationComponentAPI.IDType.REL_ID) "Relationship_ID" else "WPR_ID"
                    val message = "$logIDType=${patient.accountId}"
                    AuditLog.log(
                        AuditEntry(AuditUtil.LogType.SwitchContext, AuditUtil.CommandActionType.Get, message, true),
                        true
                    )
                }

                // If the user is switching to a proxy subject, add an entry to indicate
                // that the proxy context is being entered.
                if (patient.isProxySubject()) {
                    AuditLog.log(
                        AuditEntry(
                            AuditUtil.LogType.ProxyEnter,
                            AuditUtil.CommandActionType.Get,
                            "Entering proxy context"
                        ), true
                    )
                }
            }

            // New patient context, reset the audit logs
            AuditLog.clear()

            // Update the current patient context
            activeIndex = index

            // Notify MyChart Now of the patient context change
            val myChartNowComponentAPI: IMyChartNowComponentAPI? =
                ComponentAPIProvider.getComponentAPIProvider()
                    .get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI::class.java)
            // The component may not be registered, in which case nobody is notified.
            myChartNowComponentAPI?.onPatientContextChanged()

            // Reset any external account linking info
            ExternalAccountInfo.reset()

            // If we have a valid Context, launch the web app for the new patient context
            if (launchWebApp && context != null) {
                val user = getCurrentUser()
                // Checks the current user's restriction, not this instance's.
                if (user != null && user.isRestrictedToProxySubjectAccess) {
                    WebAppLauncher.launchProxyContext(context, activeIndex)
                } else {
                    WebAppLauncher.launchContext(context, activeIndex)
                }
            }
        }
    }

    companion object UserCompanion {

        /**
         * The current user, if any
         */
        private var currentUser: WPUser? = null

        @JvmStatic
        fun isFeatureAvailable(feature: IFeatureBit): Boolean {
            return MyChartPerson.featureAvailable(feature, currentUser)
        }

        fun getPatientContextFor(patient: MyChartPatient): PatientContext? {
            return ContextProvider.get().getContext(WebServer.current, getCurrentUser(), patient)
        }

        @JvmStatic
        fun getFeatureLoadStatusByAccount(accountId: String): FeatureLoadStatus {
            val activeUser = getCurrentUser()
            val patient: WPPatient? = if (activeUser != null) {
                // The first patient with a matching account ID wins.
                activeUser.patientList.firstOrNull { p -> p.accountId == accountId }
            } else null
            if (patient != null) {
                // Must be true: false would call back into this method and recurse forever.
                val patientStatus = patient.getFeatureStatus(true)
                if (patientStatus != null) {
                    return patientStatus
                }
            }

            //Could not find the patient or its status, so assume unknown.
            return FeatureLoadStatus.UNKNOWN
        }

        @JvmStatic
        fun isWebAppAvailable(userIsPatient: Boolean): Boolean {
            return LoginTokenRequester.isAvailable(userIsPatient)
        }

        @JvmStatic
        val authenticationStatus: WPAPIAuthenticationStatus
            get() = if (getCurrentUser() != null && !SessionTimer.isTimedOut()) {
            val activeUser = getCurrentUser()
            if (activeUser != null && activeUser.isFullyAuthenticated) WPAPIAuthenticationStatus.FULLY_AUTHENTICATED else WPAPIAuthenticationStatus.LIMITED_AUTHENTICATION
        } else {
            WPAPIAuthenticationStatus.NOT_AUTHENTICATED
        }

        @JvmStatic
        fun getPatientContextAt(index: Int): PatientContext? {
            val user = getCurrentUser()
            val patient = user?.getPatientAt(index)
            return if (patient != null) getPatientContextFor(patient) else null
        }

        /**
         * Checks to see if the given user has the specified feature
         *
         * @param point The feature to check for
         * @param user The user to check. May be null, in which case this method returns false.
         *
         * @return true if the given user has the specified feature. false otherwise.
         */
        @JvmStatic
        fun hasSecurityPointForUser(point: String?, user: WPUser?): Boolean {
            return if (user != null) {
                // A null point is checked as an empty string rather than rejected.
                user.hasSecurityPoint(point ?: "")
            } else false
        }

        /**
         * Checks to see if the specified patient has the specified feature
         *
         * @param point The feature to check for
         * @param patient The patient to check. May be null, in which case this method returns false.
         *
         * @return true if the given patient has the specified feature, false otherwise
         *
         */
        @JvmStatic
        fun hasSecurityPointForPatient(point: String?, patient: WPPatient?): Boolean {
            return patient?.hasSecurityPoint(point ?: "") ?: false
        }

        /**
         * Checks to see if the given person (including users) has the specified feature
         *
         * @param point The feature to check for
         * @param person The person to be checked
         *
         * @return true if the given IWPPerson contains the specified feature
         */
        @JvmStatic
        fun hasSecurityPointForPerson(point: String?, person: IWPPerson?): Boolean {
            // Persons that are not IPEPerson have no feature data here, so the result is false.
            return (person as? IPEPerson)?.hasSecurityPoint(point ?: "") ?: false
        }

        /**
         * Sets the currently active user
         *
         * @param user The user to be set
         */
        @JvmStatic
        fun setCurrentUser(user: WPUser?) {
            currentUser = user
        }

        /**
         * Returns the current user, if any
         */
        @JvmStatic
        fun getCurrentUser(): WPUser? {
            return currentUser
        }

        /**
         * Returns the current [IWPUser], or creates and returns a new one if the current user
         * is null
         */
        @JvmStatic
        fun getCurrentUserOrNew(): WPUser {
            val accessor: WPUser? = getCurrentUser()
            // The new user is not stored, so later getCurrentUser calls still return null.
            return accessor ?: WPUser()
        }

        /**
         * Retrieves the user context associated with the [currentUser]
         */
        @JvmStatic
        fun getUserContext(): UserContext? {
            return ContextProvider.get().getContext(WebServer.current, getCurrentUser())
        }

        /**
         * Finds *any* [IPEPerson] with the given [identifier]
         *
         * @return The [IPEPerson], or null if one was not found
         *
         */
        @JvmStatic
        fun findPerson(identifier: String?): IPEPerson? {
            // No person can match a blank identifier
            if (StringUtils.isNullOrWhiteSpace(identifier)) {
                return null
            }

            // Check for a match in the user context
            val context = getUserContext()
            if (context != null) {
                val person = context.personList?.firstOrNull { p ->
                    p.identifier == identifier || p.getEncryptedIdentifier() == identifier
                }
                if (person != null) {
                    return person
                }
            }

            // Only people in the user context are searched; any other identifier yields null.
            return null
        }

        /**
         * Returns the active patient, or null if no patient proxy information is available
         */
        @JvmStatic
        fun getActivePatientOrNull(): WPPatient? {
            return getCurrentUser()?.activePatient
        }

        /**
         * Returns the [PatientContext] for the active patient proxy, or null if not available
         */
        @JvmStatic
        fun getActivePatientContext(): PatientContext? {
            val user = getCurrentUser()
            // Before the first switch the index is -1, so this returns null.
            val patient = user?.getPatientAt(getActiveProxyIndex())
            return if (patient != null) getPatientContextFor(patient) else null
        }

        /**
         * Returns the active patient proxy, or a new patient instance if not available
         *
         * @return The patient proxy that represents the current patient context, or a new patient
         * if context data is unavailable
         *
         */
        @JvmStatic
        fun getActivePatientOrNew(): WPPatient {
            val patient: WPPatient? = getActivePatientOrNull()
            // The new patient is not added to any user's list.
            return patient ?: WPPatient()
        }

        /**
         * Returns the active patient if available, or returns the current user if available. If no
         * user and no patient are available, returns null.
         */
        @JvmStatic
        fun getActivePersonOrNull(): MyChartPerson? {
            // Falls back to the user when no patient sits at the active index, including index -1.
            val user: MyChartPerson? = getCurrentUser()?.getPatientAt(getActiveProxyIndex())

            return user ?: getCurrentUser()
        }

        /**
         * Returns the active patient if available, or returns the current user if available. If no
         * user and no patient are available, returns a new person with blank person data
         */
        @JvmStatic
        fun getActivePersonOrNew(): MyChartPerson {
            val _person = getActivePersonOrNull()

            return _person ?: MyChartPerson()
        }

        /**
         * Returns the active proxy index
         *
         * @return The index of the active proxy, or 0 if there is no current user
         *
         */
        @JvmStatic
        fun getActiveProxyIndex(): Int {
            val user = getCurrentUser()

            // 0 only when there is no user; a user that has never switched returns -1.
            return user?.activeIndex ?: 0
        }

    }

}
