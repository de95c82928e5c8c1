/*
 * Robolectric tests of the appointment check-in web page, hosted in a web-view fragment and run
 * against a stub portal server with a signed-in patient. Setup installs a check-in workflow
 * listener that records each finished status, or the string cancelled, in outcomes. The page
 * reports either through the JavaScript bridge named Android or through URLs that the web view
 * client intercepts. Besides the listener calls, the tests check the arrival blacklist and snooze
 * string sets kept in preferences.
 */
package epic.mychart.android.library.location

import android.os.Looper
import com.brivitra.patientengagement.core.mychartweb.MyChartJavascriptInterface
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.openComponent
import com.brivitra.patientengagement.core.mychartweb.signIn
import epic.mychart.android.library.api.enums.WPAPIAppointmentArrivalStatus
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.general.WPUserManager
import epic.mychart.android.library.location.models.ArrivalMonitoringData
import epic.mychart.android.library.location.models.CheckInData
import epic.mychart.android.library.utilities.PreferenceUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PortalServer

/** The check-in page of an appointment: what the page reports reaches the app's check-in listener. */
@RunWith(RobolectricTestRunner::class)
class AppointmentArrivalWebViewManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: PortalServer
    /**
     * Statuses, and the cancelled marker, in the order the listener received them.
     */
    private val outcomes = mutableListOf<Any>()

    @Before
    fun start() {
        server = PortalServer.start()
        server.useWithPatient("pat")
        server.signIn()
        AppointmentLocationManager.setCheckInWorkflowListener(object : AppointmentLocationManager.CheckInWorkflowListener {
            override fun didFinishCheckInWorkflow(status: WPAPIAppointmentArrivalStatus) { outcomes.add(status) }
            override fun didCancelCheckInWorkflow() { outcomes.add("cancelled") }
        })
    }

    @After
    fun stop() {
        // The listener is set on AppointmentLocationManager itself rather than on an instance, so
        // it is cleared to stop it recording into a later test's list.
        AppointmentLocationManager.setCheckInWorkflowListener(null)
        WPUserManager.endSession()
        server.stop()
    }

    private fun openCheckIn(): Pair<ComponentActivity, MyChartWebViewFragment> {
        // echeckin names the page to open, and the last argument is left null.
        val args = MyChartWebArgs(WPUser.getUserContext(), WPUser.getActivePatientContext(), "echeckin", null)
        val manager = AppointmentArrivalWebViewManager(CheckInData("A1", ArrivalMonitoringData("A1", 600_000)))
        // Returns the hosting activity along with the fragment, so a test can also check whether
        // the screen finishes.
        return openComponent(ComponentActivity.makeIntent(app, MyChartWebViewFragment.newInstance(args, manager, null, MyChartWebViewFragment.ButtonStyle.CLOSE)))
    }

    /** The page reports its state through the Android bridge, as the check-in page does. */
    private fun MyChartWebViewFragment.pageReports(state: String) {
        (shadowOf(webView).getJavascriptInterface("Android") as MyChartJavascriptInterface).setWebViewState(state)
        // Idling lets the state change posted to the main thread reach the manager and the
        // listener before any assertion runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theCheckInOutcomesReachTheListenerAndAnErrorBlacklistsTheAppointment() {
        val (_, fragment) = openCheckIn()
        // SelfArrivalNotArrived produces no listener call, since the expected list below holds
        // only three statuses.
        fragment.pageReports("SelfArrivalNotArrived")
        fragment.pageReports("SelfArrivalCheckedIn")
        fragment.pageReports("SelfArrivalSignedIn")
        // The two successful states leave the blacklist empty.
        assertTrue(PreferenceUtils.getStringSet("wp_arrival_blacklist").isEmpty())
        fragment.pageReports("SelfArrivalFailed")
        assertEquals(listOf(WPAPIAppointmentArrivalStatus.CHECKED_IN, WPAPIAppointmentArrivalStatus.SIGNED_IN, WPAPIAppointmentArrivalStatus.ERROR), outcomes)
        // The blacklist holds appointment ids; the failed report is what added A1.
        assertEquals(setOf("A1"), PreferenceUtils.getStringSet("wp_arrival_blacklist"))
    }

    @Test
    fun snoozingHoldsThePromptBackUntilCancelledAndCancellingTellsTheListener() {
        val (activity, fragment) = openCheckIn()
        val client = shadowOf(fragment.webView).webViewClient
        // The client claims the snooze URL by returning true instead of loading it, and it
        // finishes the screen.
        assertTrue(client.shouldOverrideUrlLoading(fragment.webView, server.url() + "/MyChart/echeckin?snoozed=true"))
        assertTrue(activity.isFinishing)
        // The snooze entry begins with the appointment id and a bar; the rest of the entry is not
        // checked.
        assertTrue(PreferenceUtils.getStringSet("wp_arrival_snoozed").single().startsWith("A1|"))
        // Snoozing alone calls neither listener method.
        assertEquals(emptyList<Any>(), outcomes)

        // A fresh screen for the same appointment, used to cancel the snooze.
        val (_, again) = openCheckIn()
        assertTrue(shadowOf(again.webView).webViewClient.shouldOverrideUrlLoading(again.webView, server.url() + "/MyChart/echeckin?snoozeCancelled=true"))
        assertTrue(PreferenceUtils.getStringSet("wp_arrival_snoozed").isEmpty())
        // Cancelling removes the snooze entry and calls didCancelCheckInWorkflow once.
        assertEquals(listOf<Any>("cancelled"), outcomes)
    }
}
