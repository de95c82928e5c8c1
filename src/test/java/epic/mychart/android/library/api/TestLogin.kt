package epic.mychart.android.library.api

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.google.gson.JsonParser
import epic.mychart.android.library.customobjects.MyChartManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import stubs.PortalServer

/** Points the SDK at the server and adds a patient user whose own record has the given enabled features. */
fun PortalServer.useWithPatient(username: String, vararg features: String) {
    val app = RuntimeEnvironment.getApplication()
    MyChartManager.getMyChartManager().customServerUrlValue = url() + "/MyChart/api"
    MyChartManager.getMyChartManager().setCustomServerEnabled(app, true)
    val enabled = features.joinToString(",") { "\"$it\"" }
    addUser(username, "secret", JsonParser.parseString("""{"AccountID":"U-$username","IsPatient":true}""").asJsonObject,
        listOf(JsonParser.parseString("""{"AccountID":"P-$username","FeatureInformation":{"EnabledFeatures":[$enabled]}}""").asJsonObject))
}

/** Signs in through the SDK's login, to an organization with the given features, and waits for its outcome. */
fun login(username: String, password: String, vararg features: SupportedFeature): LoginStatus? = login(organization(*features), username, password)

/** Signs in to the given phonebook entry's organization and waits for the outcome. */
fun login(organization: IPEPhonebookEntry, username: String, password: String): LoginStatus? {
    val app = RuntimeEnvironment.getApplication()
    var status: LoginStatus? = null
    BroadcastManager.registerLocalReceiver(app, object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            if (LoginHelper.getEventCode(intent) != LoginHelper.LoginEventCode.START_LOGIN) status = LoginHelper.getLoginStatus(intent)
        }
    }, IAuthenticationComponentAPI.ACTION_LOGIN_EVENT)
    LoginHelper.performLogin(app, LoginRequest(organization, username, password, LoginRequest.AuthType.PASSWORD, false))
    val deadline = System.currentTimeMillis() + 30_000
    while (status == null && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    return status
}

/** A phonebook entry of an organization with the given features (BRAMBLE, whose website is MyChart, unless named). */
fun organization(vararg features: SupportedFeature, orgId: String = "BRAMBLE", website: String = "MyChart"): IPEPhonebookEntry = Proxy.newProxyInstance(IPEPhonebookEntry::class.java.classLoader,
    arrayOf(IPEPhonebookEntry::class.java, IPEOrganization::class.java)) { _, method, args ->
    when (method.returnType) {
        Boolean::class.javaPrimitiveType -> method.name == "isFeatureAvailable" && args[0] in features
        Int::class.javaPrimitiveType -> 0
        String::class.java -> if (method.name == "getWebsiteName") website else orgId
        else -> null
    }
} as IPEPhonebookEntry
