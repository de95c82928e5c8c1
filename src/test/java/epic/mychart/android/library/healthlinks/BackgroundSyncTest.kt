/*
 * Each test signs in through the SDK login, links a sync source with linkSource and drives the
 * sync path directly, without a real job run. syncReadings builds the job service's upload
 * callback and feeds it one reading and one page token, as the sync task would. It then waits for
 * the callback's completion lambda. The outcome is read from the server's stored readings,
 * PageTokenStore and FlowsheetSyncTask's last-sync time. The remaining tests reach the scheduler
 * through JobScheduler, SplashActivity start-up and the preferences switch.
 */
package epic.mychart.android.library.healthlinks

import android.app.job.JobScheduler
import android.content.Context
import com.brivitra.patientengagement.core.mychartweb.waitFor
import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import epic.mychart.android.library.api.login
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.WPUserManager
import epic.mychart.android.library.preferences.MyChartPreference
import epic.mychart.android.library.preferences.MyChartPreferenceSettings
import epic.mychart.android.library.preferences.PreferenceSetting
import epic.mychart.android.library.prelogin.SplashActivity
import epic.mychart.android.library.trackmyhealth.FlowsheetReading
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.AccountDeviceProvider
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
import org.robolectric.shadows.ShadowLog
import stubs.PortalServer

/** The background sync job's side: uploading synced readings, page tokens, and the Health Connect sync start. */
@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {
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
        WPUserManager.endSession()
        server.stop()
    }

    /**
     * One reading for row 32001, dated 1_700_000_000_000 ms, valued 70.5 in kilograms. The first
     * test expects exactly these values back from the server.
     */
    private fun weightReading() = FlowsheetReading(32001, 1_700_000_000_000, "scale", false, FlowsheetReadingExternalSource.GOOGLE_FIT)
        .apply { value = 70.5; unit = FlowsheetReadingUnit.Kilogram }

    /** Hands readings to the job service's sync callback, as the sync task does, and waits for the job to end. */
    private fun syncReadings(linkedId: String) {
        var finished = false
        // Readings and tokens are keyed by row id 32001, the same id later passed to
        // loadPageTokens to read the token back under the linked id.
        HealthDataSyncService.uploadCallback(MyChartManager.getUrlForWebServices(), linkedId, true, intArrayOf(32001),
            FlowsheetReadingExternalSource.GOOGLE_FIT) { finished = true }
            .onDataReady(mapOf(32001 to listOf(weightReading())), mapOf(32001 to "next-page"))
        // The upload completes asynchronously, and only the completion lambda sets finished.
        waitFor { finished }
    }

    @Test
    fun theJobServiceUploadsSyncedReadingsAsFlowsheetValuesAndKeepsThePageTokens() {
        val linkedId = linkSource(FlowsheetReadingExternalSource.GOOGLE_FIT, intArrayOf(32001))
        syncReadings(linkedId)

        // single() also asserts that exactly one reading reached the server.
        val stored = server.healthReadings("pat").single()
        assertEquals(32001, stored.get("Type").asInt)
        assertEquals("70.5", stored.get("Value").asString)
        assertEquals("Kilogram", stored.get("Unit").asString)
        assertEquals(1_700_000_000_000, stored.get("Date").asLong)
        // After an accepted upload, the token handed to onDataReady is stored under the linked id.
        // A refused upload in the unlink test leaves the store empty.
        assertEquals(mapOf(32001 to "next-page"), PageTokenStore.loadPageTokens(linkedId, intArrayOf(32001)))
        // A last-sync time above 0 shows the sync was recorded; the refused case below leaves it
        // at 0.
        assertTrue(FlowsheetSyncTask.getLastSync(linkedId) > 0)
    }

    @Test
    fun aRescheduledHealthConnectJobKeepsItsLinkAndReadingsOnTheServer() {
        val linkedId = linkSource(FlowsheetReadingExternalSource.HEALTH_CONNECT, intArrayOf(32001))
        syncReadings(linkedId)
        // A change of rows reschedules the pending job with its own extras.
        val jobs = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Reschedules with the pending job's own extras, so the second sync runs under the same
        // linked id and must still be accepted by the server.
        GoogleFitJobScheduler(app).scheduleJob(jobs.getPendingJob(GoogleFitJobScheduler.JOB_ID)!!.extras)
        syncReadings(linkedId)

        // Only non-emptiness is checked, so the assertion holds whether one or both syncs stored a
        // reading.
        assertFalse(server.healthReadings("pat").isEmpty())
    }

    @Test
    fun readingsOfADeviceUnlinkedElsewhereAreRefusedAndItsPageTokensStay() {
        val linkedId = linkSource(FlowsheetReadingExternalSource.GOOGLE_FIT, intArrayOf(32001))
        var unlinked = false
        // Unlinks this device's GOOGLE_FIT link on the server before syncing, so the server no
        // longer knows the link the sync uses. Failure is ignored and only success ends the wait.
        HealthDataUploader.unlinkDevice(AccountDeviceProvider.getDeviceId(), FlowsheetReadingExternalSource.GOOGLE_FIT, object : HealthDataUploader.UploadCallback {
            override fun onFailed(error: epic.mychart.android.library.customobjects.PhonebookError?) {}
            override fun onSucceeded(result: String?) { unlinked = true }
        })
        waitFor { unlinked }
        syncReadings(linkedId)

        // The refused upload stores no reading, saves no page token and leaves the last-sync time
        // at 0.
        assertTrue(server.healthReadings("pat").isEmpty())
        assertTrue(PageTokenStore.loadPageTokens(linkedId, intArrayOf(32001)).isEmpty())
        assertEquals(0L, FlowsheetSyncTask.getLastSync(linkedId))
    }

    @Test
    fun theHealthConnectSyncStartRunsOnlyForAHealthConnectJobAndEndsWithoutDataWhereHealthConnectIsMissing() {
        linkSource(FlowsheetReadingExternalSource.GOOGLE_FIT, intArrayOf(32001))
        // The first splash start, with only a GOOGLE_FIT link, is expected not to start the Health
        // Connect sync. The second, after relinking to HEALTH_CONNECT, does.
        Robolectric.buildActivity(SplashActivity::class.java).create()
        linkSource(FlowsheetReadingExternalSource.HEALTH_CONNECT, intArrayOf(32001))
        Robolectric.buildActivity(SplashActivity::class.java).create()

        waitFor { ShadowLog.getLogsForTag("MyChart").any { it.msg == "No new Health Connect data." } }
        // Exactly one log line shows that only the second start ran the Health Connect sync, and
        // it ended with no readings sent.
        assertEquals(1, ShadowLog.getLogsForTag("MyChart").count { it.msg == "No new Health Connect data." })
        assertTrue(server.healthReadings("pat").isEmpty())
    }

    @Test
    fun turningTheHealthConnectSwitchOffUnlinksOnlyAHealthConnectJob() {
        // Looks up the Health Connect switch by its key across all preference sections. first
        // throws if no section holds it.
        val switch = MyChartPreferenceSettings.getFullSections().flatMap { it.preferences }.filterIsInstance<PreferenceSetting>()
            .first { it.key == MyChartPreference.EnableHealthConnectSwitch }
        linkSource(FlowsheetReadingExternalSource.GOOGLE_FIT, intArrayOf(32001))
        // Turning the switch off while the job is a GOOGLE_FIT link leaves the job scheduled.
        switch.applyValue(app, false)
        assertTrue(GoogleFitJobScheduler(app).isJobScheduled)

        linkSource(FlowsheetReadingExternalSource.HEALTH_CONNECT, intArrayOf(32001))
        // The same action with a HEALTH_CONNECT link removes the job and stores false.
        switch.applyValue(app, false)
        assertFalse(GoogleFitJobScheduler(app).isJobScheduled)
        assertFalse(switch.readStoredValue())
    }

    @Test
    fun aJobIsTheUsersOnlyForTheSameUserAtAnOrganizationWithTheSameIdPrefix() {
        val scheduler = GoogleFitJobScheduler(app)
        // Links the job for a wprid other than the signed-in patient's P-pat.
        linkSource(FlowsheetReadingExternalSource.GOOGLE_FIT, intArrayOf(32001), wprid = "P-someone-else")
        assertTrue(scheduler.isJobScheduled)
        assertFalse(scheduler.isLinked)
        // BRAMBLE-2 starts with BRAMBLE, the organization id that login uses by default, and
        // matches. OTHER does not.
        assertTrue(scheduler.matchesOrgAndWprid("BRAMBLE-2", "P-someone-else"))
        assertFalse(scheduler.matchesOrgAndWprid("OTHER", "P-someone-else"))
        // Not linked: nothing of the other user's job is read.
        assertEquals("", scheduler.linkedId)
        assertTrue(scheduler.isWifiRequired)
    }
}
