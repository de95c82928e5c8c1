/*
 * Each test starts a fresh PortalServer and adds user "pat" whose own patient record enables
 * futureappointment. It then signs in through the SDK login and reads back what the person and
 * user managers report. login returns the first login event after START_LOGIN, or null if none
 * arrives within its 30-second wait. A null therefore fails the equality check just as a wrong
 * status would.
 */
package epic.mychart.android.library.api

import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import epic.mychart.android.library.api.classes.WPAPIPersonManager
import epic.mychart.android.library.api.classes.WPAPIUserManager
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PortalServer

/** Signs in through the SDK's login against the stub server, as a user made here. */
@RunWith(RobolectricTestRunner::class)
class SignedInSessionTest {
    private lateinit var server: PortalServer

    @Before
    fun start() {
        server = PortalServer.start()
        server.useWithPatient("pat", "futureappointment")
    }

    @After
    fun stop() = server.stop()

    @Test
    fun signInMakesThePatientTheCurrentPerson() {
        assertEquals(LoginStatus.Success, login("pat", "secret"))
        // useWithPatient gives the patient record the account id "P-" plus the username, so pat
        // becomes P-pat, while the user record gets U-pat.
        assertEquals("P-pat", WPAPIPersonManager.getCurrentPerson()!!.accountId)
        assertEquals(WPAPIAuthenticationStatus.FULLY_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus())
    }

    @Test
    fun aWrongPasswordLeavesNoPersonAndReportsTheServersError() {
        assertEquals(LoginStatus.Failed, login("pat", "wrong"))
        assertNull(WPAPIPersonManager.getCurrentPerson())
        assertEquals(WPAPIAuthenticationStatus.NOT_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus())
    }
}
