/*
 * Signs in a patient, opens the web activity for the billpay workflow with account=9, and waits
 * for its first URL load. The tests then stand in for the page in three ways. They answer the
 * activity's last evaluateJavascript call, report finished page loads to the WebViewClient, and
 * call the WebAppBridge registered as "Android" as page script would. Each step of the activity's
 * back and logout logic starts only when the previous answer arrives, so the answers must come in
 * the order the activity asks.
 */
package epic.mychart.android.library.customactivities

import android.app.Activity
import android.os.Looper
import com.brivitra.patientengagement.core.mychartweb.signIn
import com.brivitra.patientengagement.core.mychartweb.waitFor
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.general.WPUserManager
import epic.mychart.android.library.webapp.Parameter
import epic.mychart.android.library.webapp.WebAppBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.PortalServer

/** A web workflow signed in by login token; the test plays its pages through the Android bridge. */
@RunWith(RobolectricTestRunner::class)
class JavaScriptWebViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: PortalServer
    private lateinit var activity: JavaScriptWebViewActivity
    /**
     * This is a getter rather than a stored value because activity is assigned only in start.
     */
    private val webView get() = activity.webView
    /**
     * The object the activity registered as the Android JavaScript interface. Calling its methods
     * imitates the page calling back into the app.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("Android") as WebAppBridge

    @Before
    fun start() {
        server = PortalServer.start()
        server.useWithPatient("pat")
        server.signIn()
        val intent = JavaScriptWebViewActivity.makeIntent(app, "Pay", "billpay", arrayListOf(Parameter("account", "9")))
        activity = Robolectric.buildActivity(JavaScriptWebViewActivity::class.java, intent).setup().get()
        // setup() alone may not have loaded anything yet, so the test waits until the shadow has
        // recorded a loaded URL.
        waitFor { shadowOf(webView).lastLoadedUrl != null }
    }

    @After
    fun stop() {
        WPUserManager.endSession()
        server.stop()
    }

    /**
     * Runs main-looper work the activity has posted, so its reaction to an answer happens before
     * the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The page answers the script the activity last ran. */
    private fun pageAnswers(value: String) {
        // Only the callback of the most recent evaluateJavascript call receives the value, so each
        // answer goes to whatever script the activity asked last.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(value)
        idle()
    }

    private fun pageFinished(url: String) {
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        idle()
    }

    @Test
    fun theWorkflowSignsInByLoginTokenAndBackRunsThePagesOwnBackChainDownToCancel() {
        val loginUrl = shadowOf(webView).lastLoadedUrl
        // After the token, the URL carries the mode and then each workflow parameter in order,
        // here mode=billpay followed by account=9.
        assertTrue(loginUrl, loginUrl.startsWith(server.url() + "/MyChart/Authentication/Login?token=") && loginUrl.endsWith("&mode=billpay&account=9"))
        pageFinished(server.url() + "/MyChart/inside.asp?mode=billpay")

        // Back asks the page in turn: a popup? its own mobile back? a previous step? then cancel.
        assertTrue(activity.onBack())
        idle()
        assertEquals(activity.popupCountScript, shadowOf(webView).lastEvaluatedJavascript)
        pageAnswers("0")
        assertEquals(activity.epicPxMobileBackCheckScript, shadowOf(webView).lastEvaluatedJavascript)
        // A string result comes back JSON-encoded, hence the quotes around false.
        pageAnswers("\"false\"")
        // One more evaluated script is answered with null. Only after that does the activity turn
        // to a count answered through the bridge.
        pageAnswers("null")
        // Counts are asked for by loading a javascript: URL that passes the result to
        // Android.findElement, so the answer goes through the bridge and not the evaluate
        // callback.
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("Android.findElement(" + activity.previousStepCountScript))
        // Zero previous steps sends the chain on to counting the cancel-workflow element.
        bridge.findElement("0")
        idle()
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("Android.findElement(" + activity.cancelWorkflowCountScript))
        // Finding one cancel element makes the activity load the script that clicks it.
        bridge.findElement("1")
        idle()
        assertTrue(shadowOf(webView).lastLoadedUrl.contains(activity.cancelWorkflowClickScript))
    }

    @Test
    fun continueLaterWithoutItsButtonLogsOutAndTheLogoutPageEndsTheWorkflowWithItsResult() {
        pageFinished(server.url() + "/MyChart/inside.asp?mode=billpay")
        // Continue later first asks for an element count. The answer 0 leads to the logout link
        // being resolved through Android.getUriPath.
        activity.onContinueLater()
        idle()
        bridge.findElement("0")
        idle()
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("Android.getUriPath(makeLink('Home/Logout?skipCommunityLogout=1'))"))
        // The page answers with a server-relative path, and the activity loads it against the
        // server's base URL.
        bridge.getUriPath("/MyChart/Home/Logout?skipCommunityLogout=1")
        idle()
        assertEquals(server.url() + "/MyChart/Home/Logout?skipCommunityLogout=1", shadowOf(webView).lastLoadedUrl)

        val logoutPage = server.url() + "/MyChart/Authentication/Login?action=logout"
        // false means the WebView loads the logout page itself and the activity does not intercept
        // it.
        assertEquals(false, shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, logoutPage))
        // The result is set before the logout page finishes. That page finishing is what closes
        // the activity with RESULT_OK.
        activity.finishWithResult(true)
        pageFinished(logoutPage)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun anErrorPageSaysSoAndLogsOut() {
        // A finished load of err.asp shows the generic server-error toast and starts the same
        // logout link that continue later uses.
        pageFinished(server.url() + "/MyChart/err.asp")
        assertEquals(app.getString(epic.mychart.android.library.R.string.wp_generic_servererror), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("makeLink('Home/Logout?skipCommunityLogout=1')"))
    }
}
