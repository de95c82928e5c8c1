/*
 * Each test signs in the patient and opens the health links activity from the HEALTH_LINKS deep
 * link, waiting until its root view is visible. It then inspects views, the pending sync job or
 * the server's linked devices. Tests that need a signed-in Google account write one into the
 * sign-in store aliased as SignInStore before opening the screen. Job state is read from
 * JobScheduler's pending job with GoogleFitJobScheduler.JOB_ID. Its extras carry the Wi-Fi flag,
 * the linked id and the enabled and disabled row ids.
 */
package epic.mychart.android.library.healthlinks

import com.brivitra.patientengagement.core.mychartweb.waitFor
import android.accounts.Account
import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn as SignInStore
import com.google.gson.JsonParser
import epic.mychart.android.library.R
import epic.mychart.android.library.api.login
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUserManager
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource
import java.util.concurrent.TimeUnit
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.PortalServer

/** The health links screen of a signed-in patient against the stub server; Google Fit answers not signed in. */
@RunWith(RobolectricTestRunner::class)
class HealthLinksScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: PortalServer

    @Before
    fun start() {
        server = PortalServer.start()
        server.useWithPatient("pat")
        assertEquals(LoginStatus.Success, login("pat", "secret"))
    }

    @After
    fun stop() {
        SignInStore.zba(app).zbb()
        WPUserManager.endSession()
        server.stop()
    }

    /** Opens the screen the way the HEALTH_LINKS deep link does, [turned] once it shows, and waits for its content. */
    private fun openScreen(turned: Boolean = false): HealthLinksActivity {
        // The assertion below checks that the deep-link intent resolves to HealthLinksActivity
        // through the package manager, so a routing change fails here before any view check.
        val intent = DeepLinkManager.makeIntent(app, DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.HEALTH_LINKS, null))!!
        assertEquals(HealthLinksActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        // recreate() tears the activity down and builds it again as on a configuration change, so
        // turned checks that the content loads again after that.
        val activity = Robolectric.buildActivity(HealthLinksActivity::class.java, intent).setup().let { if (turned) it.recreate() else it }.get()
        // Content arrives asynchronously, and the root becoming visible is the signal used to wait
        // for it.
        waitFor { activity.findViewById<View>(R.id.wp_health_links_root).visibility == View.VISIBLE }
        return activity
    }

    private fun rowTitles(activity: Activity): List<String> {
        val rows = activity.findViewById<LinearLayout>(R.id.wp_health_links_available_rows)
        // Titles of the row views in display order, for example Height, Weight, Steps for the
        // server's default rows.
        return (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.wp_health_links_data_type_title).text.toString() }
    }

    /**
     * Null when no job with that id is pending.
     */
    private fun pendingJob() = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(GoogleFitJobScheduler.JOB_ID)

    @Test
    fun theScreenShowsTheServersRowsAndConnectingEndsInGoogleFitsNotSignedInPath() {
        val activity = openScreen(turned = true)
        assertEquals(listOf("Height", "Weight", "Steps"), rowTitles(activity))
        assertEquals("Google Fit", activity.findViewById<TextView>(R.id.wp_health_data_sync_source).text.toString())
        assertEquals("Open Health Connect", activity.findViewById<CoreButton>(R.id.wp_launch_health_connect_button).text.toString())

        // Tapping the connection starts the Google sign-in for a result. Answering it with
        // RESULT_CANCELED takes the not-signed-in path.
        activity.findViewById<View>(R.id.wp_google_fit_connection_container).performClick()
        val signIn = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null)
        // Lets the activity handle the cancelled result before its views and job are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        assertEquals(View.GONE, activity.findViewById<View>(R.id.wp_data_switch_root).visibility)
        assertFalse(GoogleFitJobScheduler(app).isJobScheduled)
        // Even this cancelled path leaves RESULT_OK as the activity's result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun withGoogleSignedInTheWifiOnlySwitchAndTheChosenRowsGoIntoThePersistedHalfHourJob() {
        // Links three rows. The job extras below split them by what the stored account's scope
        // allows.
        val linkedId = linkSource(FlowsheetReadingExternalSource.GOOGLE_FIT, intArrayOf(32000, 32001, 32018))
        // Google's sign-in is not here: the device's signed-in account, with the body scope only, is kept where the sign-in library keeps it.
        SignInStore.zba(app).zbc(GoogleSignInOptions.DEFAULT_SIGN_IN,
            GoogleSignInAccount.fromAccountAndScopes(Account("pat@example.com", "com.google"), GoogleFitScope.BODY.getScope()))
        val activity = openScreen()
        // The data switch becomes visible only after the screen has picked up the stored account,
        // so the test waits before tapping it.
        waitFor { activity.findViewById<View>(R.id.wp_data_switch_root).visibility == View.VISIBLE }

        // Tapping the switch container schedules the job. The Wi-Fi extra is then 0 and the
        // network type is any, so the sync is not tied to Wi-Fi.
        activity.findViewById<View>(R.id.wp_data_switch_container).performClick()
        var job = pendingJob()!!
        assertEquals(0, job.extras.getInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly"))
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertTrue(job.isPersisted)
        // The job persists across reboots and repeats every 30 minutes, that is 1,800,000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(30), job.intervalMillis)
        assertEquals(HealthDataSyncService::class.java.name, job.service.className)
        // The linked id from linkSource is the one the job service receives.
        assertEquals(linkedId, job.extras.getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid"))
        // Steps need the activity scope that the account lacks, so the row was turned off.
        assertEquals(setOf(32000, 32001), job.extras.getIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows")!!.toSet())
        assertEquals(setOf(32018), job.extras.getIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows")!!.toSet())

        val weightRow = activity.findViewById<LinearLayout>(R.id.wp_health_links_available_rows).getChildAt(1)
        // Tapping the second row, Weight in display order, moves 32001 from the enabled set to the
        // disabled set. The job is rescheduled with new extras, so it is fetched again.
        weightRow.performClick()
        job = pendingJob()!!
        assertEquals(setOf(32000), job.extras.getIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows")!!.toSet())
        assertEquals(setOf(32001, 32018), job.extras.getIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows")!!.toSet())
    }

    @Test
    fun removingAnotherLinkedDeviceUnlinksItOnTheServerAndReturnsTheRemainingConnections() {
        // Registers a second linked device for the patient on the server, which the screen lists
        // among the linked devices.
        server.addLinkedDevice("pat", "iphone-1", "Pat's iPhone", FlowsheetReadingExternalSource.GOOGLE_FIT.value)
        val activity = openScreen()
        val devices = activity.findViewById<LinearLayout>(R.id.wp_health_links_linked_devices_root)
        assertEquals(View.VISIBLE, devices.visibility)
        assertEquals("Pat's iPhone", devices.findViewById<TextView>(R.id.wp_health_links_device_title).text.toString())

        devices.findViewById<View>(R.id.wp_health_links_unlink_device_button).performClick()
        // Confirms removal through the alert dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for both the server dropping the device and the activity setting a result. The
        // other-connections extra may be added after the result intent first appears, hence the
        // second wait.
        waitFor { server.linkedDevices("pat").isEmpty() && shadowOf(activity).resultIntent != null }
        waitFor { shadowOf(activity).resultIntent.hasExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_OTHER_CONNECTIONS") }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The returned list of other connections is empty because the only other device was
        // removed.
        assertTrue(shadowOf(activity).resultIntent.getParcelableArrayListExtra<LinkedDevice>(
            "epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_OTHER_CONNECTIONS")!!.isEmpty())
    }

    @Test
    fun syncNowWithoutTheAccountInfoLeavesTheScreenUsable() {
        val activity = openScreen()
        val fragment = activity.supportFragmentManager.fragments.single() as HealthLinksFragment
        // Clears the stored external account info so syncNow runs without it. The screen must stay
        // visible with its loading view hidden.
        ExternalAccountInfo.reset()
        fragment.syncNow(false)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wp_health_links_root).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.wp_health_links_loading_view).visibility)
    }

    @Test
    fun rowsThatNeedNoGoogleFitScopeStillOpenTheScreen() {
        // Gson's JsonObject.add replaces an existing member, so the GOOGLE_FIT entry now holds
        // only row id 99999. No row title is listed, yet the screen still opens.
        server.healthLinkRows().add(FlowsheetReadingExternalSource.GOOGLE_FIT.value.toString(), JsonParser.parseString("[{\"Id\": 99999}]"))
        assertEquals(emptyList<String>(), rowTitles(openScreen()))
    }

    @Test
    fun leavingTheScreenWhileASyncRunsEndsTheSync() {
        val activity = openScreen()
        val fragment = activity.supportFragmentManager.fragments.single() as HealthLinksFragment
        val loading = activity.findViewById<View>(R.id.wp_health_links_loading_view)
        // syncNow shows the loading view at once, as the next assertion checks.
        fragment.syncNow(false)
        assertEquals(View.VISIBLE, loading.visibility)
        // commitNow removes the fragment right away, while the sync is still running. The loading
        // view must then be hidden, which is awaited.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        waitFor { loading.visibility == View.GONE }
    }
}
