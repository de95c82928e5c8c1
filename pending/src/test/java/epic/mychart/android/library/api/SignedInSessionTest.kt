package epic.mychart.android.library.api

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.google.gson.JsonParser
import epic.mychart.android.library.api.classes.WPAPIPersonManager
import epic.mychart.android.library.api.classes.WPAPIUserManager
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.customobjects.MyChartManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.lang.reflect.Proxy
import stubs.PortalServer

/** Signs in through the SDK's login against the stub server, as a user made here. */
@RunWith(RobolectricTestRunner::class)
class SignedInSessionTest {
    private lateinit var server: PortalServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = PortalServer.start()
        MyChartManager.getMyChartManager().customServerUrlValue = server.url() + "/MyChart/api"
        MyChartManager.getMyChartManager().setCustomServerEnabled(app, true)
        server.addUser("pat", "secret", JsonParser.parseString("""{"AccountID":"U1","IsPatient":true}""").asJsonObject,
            listOf(JsonParser.parseString("""{"AccountID":"P1","Nickname":"Pat","FeatureInformation":{"EnabledFeatures":["futureappointment"]}}""").asJsonObject))
    }

    @After
    fun stop() = server.stop()

    @Test
    fun signInMakesThePatientTheCurrentPerson() {
        assertEquals(LoginStatus.Success, login("secret"))
        assertEquals("P1", WPAPIPersonManager.getCurrentPerson()!!.accountId)
        assertEquals(WPAPIAuthenticationStatus.FULLY_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus())
    }

    @Test
    fun aWrongPasswordLeavesNoPersonAndReportsTheServersError() {
        assertEquals(LoginStatus.Failed, login("wrong"))
        assertNull(WPAPIPersonManager.getCurrentPerson())
    }

    private fun login(password: String): LoginStatus? {
        var status: LoginStatus? = null
        BroadcastManager.registerLocalReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (LoginHelper.getEventCode(intent) != LoginHelper.LoginEventCode.START_LOGIN) status = LoginHelper.getLoginStatus(intent)
            }
        }, IAuthenticationComponentAPI.ACTION_LOGIN_EVENT)
        LoginHelper.performLogin(app, LoginRequest(organization(), "pat", password, LoginRequest.AuthType.PASSWORD, false))
        val deadline = System.currentTimeMillis() + 10_000
        while (status == null && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return status
    }

    private fun organization(): IPEPhonebookEntry = Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(IPEPhonebookEntry::class.java, IPEOrganization::class.java)) { _, method, _ ->
        when (method.returnType) {
            Boolean::class.javaPrimitiveType -> false
            Int::class.javaPrimitiveType -> 0
            String::class.java -> if (method.name == "getWebsiteName") "MyChart" else "NOVANT"
            else -> null
        }
    } as IPEPhonebookEntry
}
