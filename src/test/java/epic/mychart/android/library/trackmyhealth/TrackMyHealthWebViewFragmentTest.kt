package epic.mychart.android.library.trackmyhealth

import android.os.Looper
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.loadedUrl
import com.brivitra.patientengagement.core.mychartweb.signIn
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.R
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.general.WPUserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PortalServer

/** The Track My Health page: its connection details reload when the app comes back to the foreground. */
@RunWith(RobolectricTestRunner::class)
class TrackMyHealthWebViewFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = PortalServer.start()

    @After
    fun stop() {
        WPUserManager.endSession()
        server.stop()
    }

    @Test
    fun theConnectionDetailsPageReloadsWhenTheAppIsForegrounded() {
        server.useWithPatient("pat")
        server.signIn()
        val args = MyChartWebArgs(WPUser.getUserContext(), WPUser.getActivePatientContext(), "trackmyhealth", null)
        val fragment = TrackMyHealthWebViewFragment.create(args, "Track My Health", MyChartWebViewFragment.ButtonStyle.CLOSE, false, false)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java, ComponentActivity.makeIntent(app, fragment)).setup().get()
        val shown = activity.supportFragmentManager.findFragmentById(R.id.wp_component_fragment_container) as TrackMyHealthWebViewFragment
        assertTrue(shown.loadedUrl().contains("&mode=trackmyhealth"))

        val foregrounded = "com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED"
        BroadcastManager.sendLocalBroadcast(app, foregrounded)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, shadowOf(shown.webView).reloadInvocations)

        shown.webView!!.loadUrl(server.url() + "/MyChart/app/track-my-health/connection-details")
        BroadcastManager.sendLocalBroadcast(app, foregrounded)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(shown.webView).reloadInvocations)
    }
}
