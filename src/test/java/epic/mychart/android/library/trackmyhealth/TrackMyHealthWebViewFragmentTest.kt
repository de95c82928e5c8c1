/*
 * Opens TrackMyHealthWebViewFragment in ComponentActivity for a signed-in patient with Health
 * Links on, and checks what the fragment does when its page starts and when the app returns to the
 * foreground. open() builds the web arguments from the user and patient contexts plus
 * TrackMyHealthFragmentManager's custom parameters. startPage() calls the web view client's
 * onPageStarted with the track-my-health URL, as a real load would. Each page start can load
 * linked-source info or check Google Fit links, with results showing as alert dialogs or as
 * epichttp links that startedLink() reads from the next started activity.
 */
package epic.mychart.android.library.trackmyhealth

import android.accounts.Account
import android.app.Activity
import android.app.job.JobScheduler
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.loadedUrl
import com.brivitra.patientengagement.core.mychartweb.openComponent
import com.brivitra.patientengagement.core.mychartweb.signIn
import com.brivitra.patientengagement.core.mychartweb.waitFor
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn as SignInStore
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.CustomStrings
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.general.WPUserManager
import epic.mychart.android.library.healthlinks.ExternalAccountInfo
import epic.mychart.android.library.healthlinks.GoogleFitScope
import epic.mychart.android.library.healthlinks.linkSource
import epic.mychart.android.library.utilities.PreferenceUtils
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
import org.robolectric.shadows.ShadowAlertDialog
import stubs.PortalServer

/** The Track My Health page of a signed-in patient whose Health Links feature is on; Health Connect is missing here. */
@RunWith(RobolectricTestRunner::class)
class TrackMyHealthWebViewFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: PortalServer

    @Before
    fun start() {
        server = PortalServer.start()
        server.useWithPatient("pat", "healthlinks")
        // Signs in before any test opens the fragment, since open() reads the signed-in user and
        // patient contexts.
        server.signIn()
    }

    @After
    fun stop() {
        SignInStore.zba(app).zbb()
        WPUserManager.endSession()
        server.stop()
    }

    private fun open(): Pair<Activity, TrackMyHealthWebViewFragment> {
        val args = MyChartWebArgs(WPUser.getUserContext(), WPUser.getActivePatientContext(), "trackmyhealth",
            TrackMyHealthFragmentManager.getCustomParameters(app))
        // The fragment gets a close button. openComponent starts ComponentActivity with it and
        // returns the activity together with the fragment the activity holds.
        val fragment = TrackMyHealthWebViewFragment.create(args, "Track My Health", MyChartWebViewFragment.ButtonStyle.CLOSE, false, false)
        val (activity, opened) = openComponent(ComponentActivity.makeIntent(app, fragment))
        return activity to opened as TrackMyHealthWebViewFragment
    }

    private fun startPage(fragment: MyChartWebViewFragment) =
        shadowOf(fragment.webView).webViewClient.onPageStarted(fragment.webView, server.url() + "/MyChart/app/track-my-health", null)

    private fun startedLink(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.dataString

    @Test
    fun thePageNamesTheSourceAndItsFirstStartLoadsTheLinkedSourceInfoOnce() {
        val (_, fragment) = open()
        val url = fragment.loadedUrl()
        // Health Connect is missing under Robolectric, so the URL ends with
        // healthConnectAvailable=false. The URL is passed as the failure message.
        assertTrue(url, url.endsWith("&mode=trackmyhealth&devicePlatform=1&healthConnectAvailable=false"))

        startPage(fragment)
        // The first page start loads linked-source info in the background, and waitFor polls until
        // the Google Fit entry exists.
        waitFor { ExternalAccountInfo.forSource(FlowsheetReadingExternalSource.GOOGLE_FIT) != null }
        // After the reset, a second start must not load again. The sleep and idle give any load a
        // chance to run before the test checks that the entry is still empty.
        ExternalAccountInfo.reset()
        startPage(fragment)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ExternalAccountInfo.forSource(FlowsheetReadingExternalSource.GOOGLE_FIT))
    }

    @Test
    fun aSourceLinkedHereWhoseJobIsGoneAsksToReconnectThroughHealthLinks() {
        // Marks Google Fit as linked by this org and person, with no job scheduled for it, so the
        // page start finds a link whose job is gone.
        PreferenceUtils.putString(FlowsheetSourceUtils.getLinkedUserKey(FlowsheetReadingExternalSource.GOOGLE_FIT),
            CustomStrings.getOrgId() + WPUser.getActivePersonOrNew().accountId)
        val (activity, fragment) = open()
        startPage(fragment)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Google Fit was disconnected. Keep it disconnected or reconnect?",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        // The negative button is the reconnect choice, and it opens Health Links with the
        // disconnect workflow.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("epichttp://healthlinks?sourceWorkflow=JobSchedulerDisconnect", startedLink(activity))
    }

    @Test
    fun theHealthConnectOnboardingLinkRunsForItsResultAndOnboardingOpensHealthLinks() {
        val (activity, fragment) = open()
        // Hands a Health Connect onboarding deep link to the fragment's manager as the page would,
        // and the manager starts it for a result.
        fragment.manager.onEpicHttpRequest(fragment,
            DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.HEALTH_CONNECT_ONBOARDING, null), null)
        val onboarding = shadowOf(activity).nextStartedActivityForResult
        assertEquals("epichttp://healthconnectonboarding", onboarding.intent.dataString)

        // An OK result from onboarding makes the fragment open Health Links with the onboarding
        // workflow.
        shadowOf(activity).receiveResult(onboarding.intent, Activity.RESULT_OK, null)
        assertEquals("epichttp://healthlinks?sourceWorkflow=HealthConnectOnboarding", startedLink(activity))
    }

    @Test
    fun newRowsWithoutGooglePermissionArePromptedAndTheGrantedOnesJoinTheJob() {
        // Links Google Fit with the single row id 32000 before the page opens.
        linkSource(FlowsheetReadingExternalSource.GOOGLE_FIT, intArrayOf(32000))
        // Google's sign-in is not here: the device's signed-in account has the body scope only.
        SignInStore.zba(app).zbc(GoogleSignInOptions.DEFAULT_SIGN_IN,
            GoogleSignInAccount.fromAccountAndScopes(Account("pat@example.com", "com.google"), GoogleFitScope.BODY.getScope()))
        val (activity, fragment) = open()
        startPage(fragment)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        // The prompt lists new rows that need a permission the account lacks, here Steps.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString().startsWith("New rows are available to sync: Steps."))
        // While the prompt is open there is exactly one pending job; its extras list rows 32000
        // and 32001 as enabled and 32018 as disabled.
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        assertEquals(setOf(32000, 32001), job.extras.getIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows")!!.toSet())
        assertEquals(setOf(32018), job.extras.getIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows")!!.toSet())

        // Accepting the prompt opens Health Links to ask for the new permissions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("epichttp://healthlinks?sourceWorkflow=NewPermissionsRequired", startedLink(activity))
    }

    @Test
    fun comingBackToTheForegroundReloadsOnlyTheConnectionDetailsPage() {
        val (activity, fragment) = open()
        // Reads the URL once so the initial load has happened before the reload counts are taken.
        fragment.loadedUrl()
        // The app leaves the foreground and comes back: its only activity stops, then starts again.
        val backAndForth = {
            InstrumentationRegistry.getInstrumentation().run { callActivityOnStop(activity); callActivityOnRestart(activity); callActivityOnStart(activity) }
            shadowOf(Looper.getMainLooper()).idle()
        }
        backAndForth()
        // On the main page, a return to the foreground reloads nothing.
        assertEquals(0, shadowOf(fragment.webView).reloadInvocations)

        // After the connection-details page is loaded, the same stop and start reloads the web
        // view exactly once.
        fragment.webView!!.loadUrl(server.url() + "/MyChart/app/track-my-health/connection-details")
        backAndForth()
        assertEquals(1, shadowOf(fragment.webView).reloadInvocations)
    }
}
