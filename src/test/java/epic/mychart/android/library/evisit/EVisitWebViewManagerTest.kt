/*
 * Each test signs in a patient and opens the e-visit intent in a component activity, checking that
 * its fragment loaded an evisit-mode URL. navigate hands one URL to that fragment's WebViewClient
 * and returns whether it was intercepted, together with the data of any activity it started. Each
 * case can thus be read as a URL in and a deep link or toast out. Every URL tried here is
 * intercepted and finishes the activity.
 */
package epic.mychart.android.library.evisit

import com.brivitra.patientengagement.core.mychartweb.loadedUrl
import com.brivitra.patientengagement.core.mychartweb.openComponent
import com.brivitra.patientengagement.core.mychartweb.signIn
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.general.WPUserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.PortalServer

/** The e-visit page in ComponentActivity: how its URLs end the visit or lead to other features. */
@RunWith(RobolectricTestRunner::class)
class EVisitWebViewManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: PortalServer

    @Before
    fun start() {
        server = PortalServer.start()
        server.useWithPatient("pat")
        server.signIn()
    }

    @After
    fun stop() {
        WPUserManager.endSession()
        server.stop()
    }

    /** Opens the e-visit and lets its page navigate to the URL; answers whether the page kept it. */
    private fun navigate(url: String): Pair<Boolean, String?> {
        // Opens a new activity on every call, because each handled URL finishes the one before.
        val (activity, fragment) = openComponent(EVisitWebViewManager.createIntent(app))
        assertTrue(fragment.loadedUrl().contains("&mode=evisit"))
        val handled = shadowOf(fragment.webView).webViewClient.shouldOverrideUrlLoading(fragment.webView, url)
        assertTrue(activity.isFinishing)
        // The data string is null when nothing was launched, which gives results such as true to
        // null.
        return handled to shadowOf(activity).nextStartedActivity?.dataString
    }

    @Test
    fun aFinishedVisitSaysSoAndSignsOutWhileVisitUrlsOpenTheirFeatures() {
        assertEquals(true to null, navigate(server.url() + "/MyChart/evisit?status=finished"))
        assertEquals("Your e-visit has been submitted.", ShadowToast.getTextOfLatestToast())

        // The csn query value is carried into the deep link: csn=12 becomes ecsn=12 together with
        // launchecheckin=1.
        assertEquals(true to "epichttp://echeckin?ecsn=12&launchecheckin=1", navigate(server.url() + "/MyChart/eCheckIn?csn=12"))
        assertEquals(true to "epichttp://visits", navigate(server.url() + "/MyChart/VisitsList"))
        // VisitDetails with csn=34 opens the future appointment, so the same csn-to-ecsn mapping
        // holds here without the launch flag.
        assertEquals(true to "epichttp://futureappointment?ecsn=34", navigate(server.url() + "/MyChart/VisitDetails?csn=34"))
    }

    @Test
    fun visitDetailsWithoutAnAppointmentOnlySayWhereToFindIt() {
        // Without a csn no deep link is started, and only a toast points the patient to their
        // visits.
        val (handled, opened) = navigate(server.url() + "/MyChart/VisitDetails")
        assertTrue(handled)
        assertNull(opened)
        assertEquals("Your E-Visit is submitted. See your visits for its details.", ShadowToast.getTextOfLatestToast())
    }
}
