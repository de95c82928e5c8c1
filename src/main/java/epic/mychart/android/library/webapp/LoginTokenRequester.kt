package epic.mychart.android.library.webapp

import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.general.WPUser

/** Whether a login token for the web app can be asked for: only in a full, live session. */
object LoginTokenRequester {
    @JvmStatic
    fun isAvailable(userIsPatient: Boolean): Boolean =
        WPUser.authenticationStatus == WPAPIAuthenticationStatus.FULLY_AUTHENTICATED &&
            (userIsPatient || WPUser.getCurrentUser()?.patientList?.isNotEmpty() == true)
}
