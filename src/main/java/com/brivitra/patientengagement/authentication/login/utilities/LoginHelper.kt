/*
 * Drives a login from the request to a broadcast outcome. The private performLogin marks a login
 * in progress, tells the web session manager, broadcasts START_LOGIN and runs the authentication
 * call. On success with a user and a hosting application, it builds the user context, loads the
 * user's patients, records the organization, starts the web session and broadcasts LOGIN_SUCCESS.
 * Each failure route goes through finish, which broadcasts LOGIN_ERROR. The public token entry
 * points only build a LoginRequest of the right kind, and receivers read the code, status,
 * organization and token flag back with the intent getters here.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager

/**
 * Performs a login: authenticates, signs the user in to the organization, loads the user's
 * patients, starts the user's web session, and broadcasts [IAuthenticationComponentAPI.ACTION_LOGIN_EVENT] with the outcome.
 */
object LoginHelper {
    /**
     * Extra keys of the login-event intent; the getters below read back exactly these keys, so
     * both sides must change together.
     */
    private const val EXTRA_EVENT_CODE = "LoginHelper.EventCode"
    private const val EXTRA_LOGIN_STATUS = "LoginHelper.LoginStatus"
    private const val EXTRA_ORG_ID = "LoginHelper.OrgId"
    private const val EXTRA_TOKEN_AUTH = "LoginHelper.TokenAuth"
    /**
     * Private preference file and key that keep the organization id of the last login that reached
     * the patient load.
     */
    private const val PREFERENCES = "LoginHelper"
    private const val KEY_LAST_LOGIN_ORG = "LastLoginOrg"

    /**
     * UNKNOWN is never broadcast; getEventCode reports it for an intent that has no readable code.
     */
    enum class LoginEventCode { UNKNOWN, START_LOGIN, LOGIN_SUCCESS, LOGIN_ERROR }

    /**
     * True from the start of performLogin until finish runs. Only this object can change it, and
     * each completion route of a login calls finish.
     */
    @JvmStatic
    var alreadyLoggingIn = false
        private set

    /** The request's phonebook entry is the organization signed in to. */
    @JvmStatic
    fun performLogin(context: Context, request: LoginRequest) = performLogin(context, request, false)

    /**
     * isTokenAuth marks only the START_LOGIN broadcast; finish sends false with the final event.
     */
    private fun performLogin(context: Context, request: LoginRequest, isTokenAuth: Boolean) {
        val appContext = context.applicationContext
        val orgId = request.phonebookEntry.orgId
        alreadyLoggingIn = true
        // The web session manager hears of the login before anyone gets START_LOGIN; a failed
        // login later completes it with null in finish.
        WebSessionManager.onLoginStart()
        broadcast(appContext, LoginEventCode.START_LOGIN, null, orgId, isTokenAuth)
        LoginWebServiceAPI.getApi().performLogin(request, { response ->
            val user = response.user
            val host = IAuthenticationComponentHostingApplication.getInstance()
            // A successful status is not enough on its own. Without a user in the response or a
            // hosting application, the login is reported as LOGIN_ERROR carrying the server's
            // status.
            if (response.loginStatus != LoginStatus.Success || user == null || host == null) {
                finish(appContext, LoginEventCode.LOGIN_ERROR, response.loginStatus, orgId)
                return@performLogin
            }
            // The phonebook entry must be an IPEOrganization; any other type makes this cast
            // throw.
            val organization = request.phonebookEntry as IPEOrganization
            // The user context is built from the organization and from what the hosting
            // application returns for the authenticated user.
            val userContext = ContextProvider.get().getContext(organization, host.onUserAuthenticated(organization, user))
            // Patients are loaded with features but without remote proxy subjects. The login
            // succeeds only once this second call completes.
            GeneratedLoginWebServiceAPI.getApi().getPatientAccesses(userContext, true, false).setCompleteListener {
                host.onPatientsUpdated(it, appContext)
                // The organization is stored only here, after the patients arrive, so a login that
                // fails earlier leaves the previous value in place.
                appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_LAST_LOGIN_ORG, orgId).apply()
                // The web session of the signed-in user (and patient) starts here.
                val patientContext = ContextProvider.get().getContext(organization, userContext?.user, userContext?.user?.patient)
                WebSessionManager.onLoginComplete(appContext, userContext, patientContext)
                finish(appContext, LoginEventCode.LOGIN_SUCCESS, LoginStatus.Success, orgId)
            }.setErrorListener {
                // The context set up for this user is cleared before the error is reported.
                ContextProvider.get().clearContext()
                finish(appContext, LoginEventCode.LOGIN_ERROR, LoginStatus.LoginServerError, orgId)
            }.run()
        }, { finish(appContext, LoginEventCode.LOGIN_ERROR, LoginStatus.LoginServerError, orgId) }).run()
    }

    /**
     * Null when no application API is available; the public token logins then return without
     * starting anything or broadcasting.
     */
    private fun appContext(): Context? = getApplicationApi()?.appContext

    /** Logs in with a login token a web login (SAML, another organization) handed back; [showOrg] shows the organization while it runs. */
    @JvmStatic
    fun performTokenLogin(org: OrganizationLogin, username: String?, token: String, showOrg: Boolean) {
        val context = appContext() ?: return
        // A missing username is sent as empty, and showOrg becomes the token flag of the
        // START_LOGIN broadcast.
        performLogin(context, LoginRequest(org.phonebookEntry, username ?: "", token, LoginRequest.AuthType.TOKEN, false), showOrg)
    }

    /** Logs in with the device token of the organization's passcode or (when [isBiometric]) biometric login. */
    @JvmStatic
    fun performDeviceTokenLogin(org: OrganizationLogin?, username: String?, token: String?, isBiometric: Boolean) {
        val context = appContext() ?: return
        // Without an organization or a token nothing starts: the flag is not set and nothing is
        // broadcast.
        if (org == null || token == null) return
        val method = if (isBiometric) IMyChartRefComponentAPI.SecondaryLoginMethod.BIOMETRIC else IMyChartRefComponentAPI.SecondaryLoginMethod.PASSCODE
        performLogin(context, LoginRequest(org.phonebookEntry, username ?: "", token, LoginRequest.AuthType.DEVICE_TOKEN, false, false, method), false)
    }

    /**
     * Sends an empty username and marks the START_LOGIN broadcast as a token login.
     */
    @JvmStatic
    fun performOAuthTokenLogin(org: OrganizationLogin, token: String) {
        val context = appContext() ?: return
        performLogin(context, LoginRequest(org.phonebookEntry, "", token, LoginRequest.AuthType.OAUTH_TOKEN, false), true)
    }

    /**
     * An intent without the extra, or with another type in it, reads as UNKNOWN.
     */
    @JvmStatic
    fun getEventCode(intent: Intent): LoginEventCode =
        (intent.getSerializableExtra(EXTRA_EVENT_CODE) as? LoginEventCode) ?: LoginEventCode.UNKNOWN

    /**
     * Null on START_LOGIN intents, because they carry no status.
     */
    @JvmStatic
    fun getLoginStatus(intent: Intent): LoginStatus? = intent.getSerializableExtra(EXTRA_LOGIN_STATUS) as? LoginStatus

    /**
     * A missing status maps to UNKNOWN, so a START_LOGIN intent yields UNKNOWN here.
     */
    @JvmStatic
    fun getResultCode(intent: Intent): LoginResultCode = LoginResultCode.getCodeForStatus(getLoginStatus(intent))

    @JvmStatic
    fun getOrgId(intent: Intent): String? = intent.getStringExtra(EXTRA_ORG_ID)

    /**
     * Only START_LOGIN can carry true, because finish always broadcasts false.
     */
    @JvmStatic
    fun isTokenAuthEvent(intent: Intent): Boolean = intent.getBooleanExtra(EXTRA_TOKEN_AUTH, false)

    /** The deep link that waited for this login; null when none waits. */
    @JvmStatic
    fun getDeepLink(intent: Intent): IDeepLink? =
        ComponentAPIProvider.get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI::class.java)?.getDeepLinkPendedForLogin()

    /** The organization of the last successful login; null before any. */
    @JvmStatic
    fun getLastLoginOrg(context: Context?): String? =
        context?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)?.getString(KEY_LAST_LOGIN_ORG, null)

    /** A feature without a name is named by its deep link's feature. */
    @JvmStatic
    fun populateMissingInfo(context: Context, feature: LoginFeature): LoginFeature =
        if (!feature.name.isNullOrBlank() || feature.uri == null) feature
        else LoginFeature(android.net.Uri.parse(feature.uri).host ?: feature.uri, feature.uri, null)

    /**
     * Clears the in-progress flag before broadcasting, so a receiver of the final event already
     * sees no login running.
     */
    private fun finish(context: Context, code: LoginEventCode, status: LoginStatus, orgId: String?) {
        alreadyLoggingIn = false
        if (code == LoginEventCode.LOGIN_ERROR) {
            // No session starts; the web session stops waiting for the login.
            WebSessionManager.onLoginComplete(context, null)
        }
        broadcast(context, code, status, orgId, false)
    }

    /**
     * Every event code uses the same intent layout; status may be null and is put in as it is.
     */
    private fun broadcast(context: Context, code: LoginEventCode, status: LoginStatus?, orgId: String?, isTokenAuth: Boolean) {
        BroadcastManager.sendLocalBroadcast(context, Intent(IAuthenticationComponentAPI.ACTION_LOGIN_EVENT)
            .putExtra(EXTRA_EVENT_CODE, code).putExtra(EXTRA_LOGIN_STATUS, status)
            .putExtra(EXTRA_ORG_ID, orgId).putExtra(EXTRA_TOKEN_AUTH, isTokenAuth))
    }
}
