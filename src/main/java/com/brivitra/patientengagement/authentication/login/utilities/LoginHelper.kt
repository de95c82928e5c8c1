package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager

/**
 * Performs a login: authenticates, signs the user in to the organization, loads the user's
 * patients, starts the user's web session, and broadcasts [IAuthenticationComponentAPI.ACTION_LOGIN_EVENT] with the outcome.
 */
object LoginHelper {
    private const val EXTRA_EVENT_CODE = "LoginHelper.EventCode"
    private const val EXTRA_LOGIN_STATUS = "LoginHelper.LoginStatus"

    enum class LoginEventCode { UNKNOWN, START_LOGIN, LOGIN_SUCCESS, LOGIN_ERROR }

    @JvmStatic
    var alreadyLoggingIn = false
        private set

    /** The request's phonebook entry is the organization signed in to. */
    @JvmStatic
    fun performLogin(context: Context, request: LoginRequest) {
        val appContext = context.applicationContext
        alreadyLoggingIn = true
        WebSessionManager.onLoginStart()
        broadcast(appContext, LoginEventCode.START_LOGIN, null)
        LoginWebServiceAPI.getApi().performLogin(request, { response ->
            val user = response.user
            val host = IAuthenticationComponentHostingApplication.getInstance()
            if (response.loginStatus != LoginStatus.Success || user == null || host == null) {
                finish(appContext, LoginEventCode.LOGIN_ERROR, response.loginStatus)
                return@performLogin
            }
            val organization = request.phonebookEntry as IPEOrganization
            val userContext = ContextProvider.get().getContext(organization, host.onUserAuthenticated(organization, user))
            GeneratedLoginWebServiceAPI.getApi().getPatientAccesses(userContext, true, false).setCompleteListener {
                host.onPatientsUpdated(it, appContext)
                // The web session of the signed-in user (and patient) starts here.
                val patientContext = ContextProvider.get().getContext(organization, userContext?.user, userContext?.user?.patient)
                WebSessionManager.onLoginComplete(appContext, userContext, patientContext)
                finish(appContext, LoginEventCode.LOGIN_SUCCESS, LoginStatus.Success)
            }.setErrorListener {
                ContextProvider.get().clearContext()
                finish(appContext, LoginEventCode.LOGIN_ERROR, LoginStatus.LoginServerError)
            }.run()
        }, { finish(appContext, LoginEventCode.LOGIN_ERROR, LoginStatus.LoginServerError) }).run()
    }

    @JvmStatic
    fun getEventCode(intent: Intent): LoginEventCode =
        (intent.getSerializableExtra(EXTRA_EVENT_CODE) as? LoginEventCode) ?: LoginEventCode.UNKNOWN

    @JvmStatic
    fun getLoginStatus(intent: Intent): LoginStatus? = intent.getSerializableExtra(EXTRA_LOGIN_STATUS) as? LoginStatus

    private fun finish(context: Context, code: LoginEventCode, status: LoginStatus) {
        alreadyLoggingIn = false
        if (code == LoginEventCode.LOGIN_ERROR) {
            // No session starts; the web session stops waiting for the login.
            WebSessionManager.onLoginComplete(context, null)
        }
        broadcast(context, code, status)
    }

    private fun broadcast(context: Context, code: LoginEventCode, status: LoginStatus?) {
        BroadcastManager.sendLocalBroadcast(context, Intent(IAuthenticationComponentAPI.ACTION_LOGIN_EVENT)
            .putExtra(EXTRA_EVENT_CODE, code).putExtra(EXTRA_LOGIN_STATUS, status))
    }
}
