package epic.mychart.android.library.general

import android.content.Context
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
        WebServer.CONTEXT_KEY = WebServer(organization)
        WebServer.currentServer = WebServer.CONTEXT_KEY
        val wpUser = GsonUtil.getGson().let { it.fromJson(it.toJsonTree(user), WPUser::class.java) }
        wpUser.isFullyAuthenticated = true
        WPUser.setCurrentUser(wpUser)
        SessionTimerController.startTimer()
        return wpUser
    }

    /** The user's patients are replaced, and the first becomes the active patient context. */
    override fun onPatientsUpdated(response: GetPatientAccessesResponse, context: Context) {
        val user = WPUser.getCurrentUser() ?: return
        val gson = GsonUtil.getGson()
        user.patientData = response.patients.mapTo(mutableListOf()) { gson.fromJson(gson.toJsonTree(it), WPPatient::class.java) }
        user.switchPatientContext(context, 0, false, false)
    }

    @JvmStatic
    fun endSession() {
        WPUser.setCurrentUser(null)
        WebServer.CONTEXT_KEY = null
        WebServer.currentServer = null
        ContextProvider.get().clearContext()
        SessionTimerController.stopTimer()
    }
}
