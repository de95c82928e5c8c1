package epic.mychart.android.library.webapp

import android.content.Context
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.WebSessionWebServiceAPI
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.customobjects.PhonebookError
import java.io.IOException
import com.brivitra.patientengagement.core.mychartweb.Parameter as WebParameter
import epic.mychart.android.library.general.WPUser

/** Asks the server for the login token of a web workflow, and whether one can be asked for. */
object LoginTokenRequester {
    /** Told the server's answer (its JSON text) or its error. */
    interface LoginTokenCallback {
        fun onTokenReceived(token: String, viaPost: Boolean)
        fun onTokenError(error: PhonebookError)
    }

    /**
     * Asks for the login token of the web mode [url] for the signed-in user and the patient at the
     * proxy index [loginType]. An organization ID targets that organization; [skipSession] asks for
     * a page outside the app's web session.
     * @throws IOException when no user is signed in.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun requestLoginToken(context: Context?, url: String, parameters: List<Parameter>?, ssoPost: Boolean, loginType: Int,
          callback: LoginTokenCallback, skipSession: Boolean, orgId: String?) {
        val userContext = WPUser.getUserContext() ?: throw IOException("No user is signed in")
        val queryParameters = parameters.orEmpty().map { WebParameter(it.name, it.value) }.toMutableList()
        if (!orgId.isNullOrBlank()) queryParameters.add(WebParameter("OrgId", orgId))
        if (skipSession) queryParameters.add(WebParameter("SkipSession", "1"))
        val args = MyChartWebArgs(userContext, WPUser.getPatientContextAt(loginType), url, queryParameters)
        WebSessionWebServiceAPI.requestLoginTokenJson(args)
            .setCompleteListener { callback.onTokenReceived(it, ssoPost) }
            .setErrorListener { callback.onTokenError(PhonebookError().apply { setException(it) }) }
            .run()
    }

    @JvmStatic
    fun isAvailable(userIsPatient: Boolean): Boolean =
        WPUser.authenticationStatus == WPAPIAuthenticationStatus.FULLY_AUTHENTICATED &&
            (userIsPatient || WPUser.getCurrentUser()?.patientList?.isNotEmpty() == true)
}
