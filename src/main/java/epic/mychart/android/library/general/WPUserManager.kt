/*
 * Hosts the authentication component on the SDK side. At login it sets the current WebServer,
 * copies the component's user and patient models into WPUser and WPPatient by a Gson round trip
 * and starts the session timer; endSession undoes that state. Theme calls convert between
 * LoginTheme and its Gson cache string. Device-login queries reach AccountDeviceProvider only for
 * the organization holding the device token. The rest forward to the reference API or the
 * phonebook loader, or give fixed answers.
 */
package epic.mychart.android.library.general

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brivitra.patientengagement.authentication.login.models.LoginTheme
import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.component.util.getRefApi
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import epic.mychart.android.library.api.classes.WPAPIApplication
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.phonebook.PhonebookLoader
import epic.mychart.android.library.utilities.AccountDeviceProvider
import javax.crypto.Cipher
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.utilities.GsonUtil
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.timer.SessionTimerController

/**
 * The SDK's side of the session: turns what a login brings into the current [WPUser] and its
 * [WPPatient]s, and ends the session at logout.
 */
object WPUserManager : IAuthenticationComponentHostingApplication {
    /** The organization becomes the current [WebServer], and the user the current [WPUser]. */
    override fun onUserAuthenticated(organization: IPEOrganization, user: MyChartUser): IPEUser {
        // Any previous current WebServer is replaced without a check for an existing session.
        WebServer.current = WebServer(organization)
        // toJsonTree followed by fromJson copies the fields whose JSON names match into a new
        // WPUser; fields that WPUser does not declare are dropped.
        val wpUser = GsonUtil.getGson().let { it.fromJson(it.toJsonTree(user), WPUser::class.java) }
        wpUser.isFullyAuthenticated = true
        WPUser.setCurrentUser(wpUser)
        // The timer starts only after the new user has been made current.
        SessionTimerController.startTimer()
        return wpUser
    }

    /** The user's patients are replaced, and the first becomes the active patient context. */
    override fun onPatientsUpdated(response: GetPatientAccessesResponse, context: Context) {
        // Nothing happens when no user is signed in.
        val user = WPUser.getCurrentUser() ?: return
        val gson = GsonUtil.getGson()
        // The whole patient list is replaced, each patient converted by the same Gson round trip
        // with its order kept, so index 0 below is the response's first patient.
        user.patientData = response.patients.mapTo(mutableListOf()) { gson.fromJson(gson.toJsonTree(it), WPPatient::class.java) }
        user.switchPatientContext(context, 0, false, false)
    }

    /** The organization's login colours stand for its website branding. */
    override fun loadLegacyThemeForServer(entry: IPEPhonebookEntry, isSupported: Boolean, language: String, listener: IAuthenticationComponentHostingApplication.IThemeListener) {
        val app = WPAPIApplication.getApplication()?.androidApplication
        // Fails when the server is not supported or no application is registered; otherwise the
        // theme is built from the phonebook entry.
        if (!isSupported || app == null) listener.onThemeFailed() else listener.onThemeLoaded(LoginTheme(app, entry))
    }

    override fun convertLegacyCacheStringToTheme(cacheString: String?): IPETheme? =
        cacheString?.let { GsonUtil.getGson().fromJson(it, LoginTheme::class.java) }

    override fun getLegacyCacheStringForTheme(theme: IPETheme): String? =
        GsonUtil.getGson().toJson(theme as? LoginTheme ?: LoginTheme(WPAPIApplication.getApplication()!!.androidApplication, theme))

    /**
     * One flag for all of the user's patients: set by setAllFeaturesAsDone and cleared only by
     * endSession.
     */
    private var allFeaturesDone = false

    override fun getFeatureLoadStatusForPatient(patientIdentifier: String): IAuthenticationComponentAPI.FeatureLoadStatus {
        // No user, or a patientIdentifier that matches none of the user's patients, gives UNKNOWN.
        // A known patient is FULLY_LOADED once setAllFeaturesAsDone has run and PARTIALLY_LOADED
        // before that.
        val patients = WPUser.getCurrentUser()?.patientData ?: return IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN
        if (patients.none { it.identifier == patientIdentifier }) return IAuthenticationComponentAPI.FeatureLoadStatus.UNKNOWN
        return if (allFeaturesDone) IAuthenticationComponentAPI.FeatureLoadStatus.FULLY_LOADED else IAuthenticationComponentAPI.FeatureLoadStatus.PARTIALLY_LOADED
    }

    override fun setAllFeaturesAsDone() {
        allFeaturesDone = true
    }

    /**
     * MyChartRefComponentAPI has no instance fields, so a new instance per call gives the same
     * intent.
     */
    override fun getOrgSelectionIntent(context: Context): Intent = MyChartRefComponentAPI().getOrgSelectionIntent(context)

    override fun getCustomServerPhonebookEntry(context: Context): IPEPhonebookEntry? =
        if (WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER)
            WebServer.createCustomServer(MyChartManager.getMyChartManager().customServerUrlValue)
        else null

    override fun loadPhonebookEntries(context: Context, listener: OnWebServiceCompleteListener<LoadPhonebookEntriesResponse>) =
        PhonebookLoader.load(context, listener)

    /** A branded app has its one organization. */
    override fun shouldHideOrgSelection(context: Context): Boolean = getApplicationApi()?.isBrandedApp == true

    /**
     * A missing reference API counts as the EULA not being accepted.
     */
    override fun isEULAAccepted(context: Context): Boolean = getRefApi()?.getEulaAccepted(context) == true

    /** The SDK holds no password reset workflow. */
    override fun canLaunchResetPasswordWorkflow(context: Context, entry: IPEPhonebookEntry): Boolean = false

    override fun launchResetPasswordWorkflow(context: Context, entry: IPEPhonebookEntry, theme: IPETheme) {}

    override fun launchPlayStoreForAppUpdate(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
    }

    /** The SDK holds no sign-up workflow. */
    override fun canLaunchSignUpWorkflow(entry: IPEPhonebookEntry): Boolean = false

    override fun launchSignUpWorkflow(activity: Activity, entry: IPEPhonebookEntry, theme: IPETheme) {}

    /** The passcode and biometric logins are the ones the set-ups keep in [AccountDeviceProvider], for the organization that gave its token. */
    private fun isDeviceTokenOrg(orgId: String) = AccountDeviceProvider.getDeviceTokenOrgId() == orgId

    /** Forgets the organization's biometric login (its device token) or passcode login on this device. */
    @JvmStatic
    fun removeDeviceLogin(orgId: String, biometric: Boolean) {
        // Any other organization returns without touching AccountDeviceProvider, which holds the
        // device token for one organization id.
        if (!isDeviceTokenOrg(orgId)) return
        // With biometric set, only the token is removed; otherwise removeAll clears everything
        // AccountDeviceProvider keeps, the passcode included.
        if (biometric) AccountDeviceProvider.removeToken() else AccountDeviceProvider.removeAll()
    }

    /**
     * Biometric login needs only the token; passcode login needs both the token and a saved
     * passcode.
     */
    override fun hasDeviceLogin(orgId: String, biometric: Boolean): Boolean =
        isDeviceTokenOrg(orgId) && AccountDeviceProvider.hasToken() && (biometric || AccountDeviceProvider.hasPasscode())

    /**
     * This getter and the two token getters below return null for any organization other than the
     * token's, without asking AccountDeviceProvider.
     */
    override fun getDeviceTokenLoginUsername(orgId: String): String? =
        if (isDeviceTokenOrg(orgId)) AccountDeviceProvider.getSavedUsername() else null

    override fun getDevicePasscodeLoginToken(orgId: String, passcode: String): String? =
        if (isDeviceTokenOrg(orgId)) AccountDeviceProvider.getPasscodeLoginToken(passcode) else null

    override fun getDeviceBiometricLoginToken(orgId: String, cipher: Cipher): String? =
        if (isDeviceTokenOrg(orgId)) AccountDeviceProvider.getDeviceToken(cipher) else null

    override fun pendPostSignupDeepLink(context: Context, deepLinkUrl: String) {
        // The URL waits as the pending login deep link, which isDeepLinkComingFromPushNotification
        // reads and getMainActivityIntent clears.
        DeepLinkManager.pendDeepLinkForLogin(DeepLinkDestination(deepLinkUrl))
    }

    @JvmStatic
    fun endSession() {
        // Reverses onUserAuthenticated and resets allFeaturesDone, so the next login's patients
        // start as PARTIALLY_LOADED. The device-login data in AccountDeviceProvider is left as it
        // is.
        WPUser.setCurrentUser(null)
        allFeaturesDone = false
        WebServer.current = null
        ContextProvider.get().clearContext()
        SessionTimerController.stopTimer()
    }
}
