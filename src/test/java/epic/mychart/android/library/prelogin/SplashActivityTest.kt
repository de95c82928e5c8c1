/*
 * Starts SplashActivity with a VIEW intent carrying an optional link, then checks which screen it
 * opens next and what it leaves in DeepLinkManager. start() builds and sets up the activity, then
 * advances the main looper two seconds so the delayed hand-off after the logo runs. Before each
 * test the session is ended and the pended link and cached org id are cleared, so signed-out cases
 * start clean. The signed-in case runs its own PortalServer and signs in first.
 */
package epic.mychart.android.library.prelogin

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.core.session.MyChartOrgToOrgJumpManager
import epic.mychart.android.library.general.DeepLinkDestination
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUserManager
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import epic.mychart.android.library.api.login
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.healthlinks.HealthLinksActivity
import stubs.PortalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The SDK's entry screen, started as Android starts it: from the host's deep-link intents, or plainly. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Before
    fun signOut() {
        // Clearing these three states keeps a login or link from an earlier test from changing
        // where the splash goes.
        WPUserManager.endSession()
        DeepLinkManager.clearOrgIdCachePreLogin()
        DeepLinkManager.pendDeepLinkForLogin(null)
    }

    private fun start(link: String?): SplashActivity {
        // A null link gives an intent with no data, which is a plain launch.
        val intent = Intent(Intent.ACTION_VIEW, link?.let { Uri.parse(it) })
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // Two seconds of looper time lets any delayed start the activity posted run before
        // nextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return splash
    }

    @Test
    fun signedOutItOpensTheLoginScreenAfterTheLogo() {
        val splash = start(null)
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun signedOutADeepLinkWaitsForTheLogin() {
        // While signed out, the login screen opens and the link is kept as a DeepLinkDestination
        // pended for after the login.
        val splash = start("epichttp://futureappointment?csn=123")
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals("epichttp://futureappointment?csn=123", (DeepLinkManager.getDeepLinkPendedForLogin() as DeepLinkDestination).url)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun signedInADeepLinkRunsThroughExecuteDeepLinkToItsFeaturesScreen() {
        val server = PortalServer.start()
        try {
            server.useWithPatient("pat", "futureappointment")
            // Signs in on this server so the links below take the signed-in path.
            login("pat", "secret")
            val page = shadowOf(start("epichttp://futureappointment?csn=123")).nextStartedActivity
            assertEquals(ComponentActivity::class.java.name, page.component!!.className)
            assertEquals(MyChartWebViewFragment::class.java.name, page.getStringExtra("ComponentActivity.EXTRA_FRAGMENT_CLASS"))
            assertEquals(HealthLinksActivity::class.java.name, shadowOf(start("epichttp://healthlinks")).nextStartedActivity.component!!.className)
            // A link with a feature name the SDK does not know starts nothing.
            assertNull(shadowOf(start("epichttp://nosuchfeature")).nextStartedActivity)

            // A link for another organization than the signed-in one only tells so.
            assertNull(shadowOf(start("epichttp://futureappointment?csn=123&orgid=ELSEWHERE")).nextStartedActivity)
            // The refusal appears as a dialog whose message names the link's org id.
            assertEquals("This link is for organization ELSEWHERE, not the one you are logged in to.",
                ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message).text.toString())
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running for
            // later tests.
            server.stop()
        }
    }

    @Test
    fun theOrgSelectAndTokenLoginLinksGoToTheLoginScreenWithTheirData() {
        // An orgselect link caches its org id for before login and reopens the login screen with
        // CLEAR_TOP set.
        val splash = start("epichttp://orgselect?orgid=RIVERSIDE")
        val login = shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertEquals("RIVERSIDE", DeepLinkManager.getOrgIdCachePreLogin())

        // A tokenlogin link hands its URI to the org-to-org jump manager, from which the auth
        // token is read as the URI is cleared.
        start("epichttp://tokenlogin?orgid=BRAMBLE&authtoken=t1")
        assertEquals("t1", MyChartOrgToOrgJumpManager.getAndClearLaunchUri()!!.getQueryParameter("authtoken"))
    }
}
