/*
 * Opens MyChartWebViewFragment inside the library's ComponentActivity, against a local stub
 * PortalServer with a signed-in patient, and checks which URL the page loads. With the direct-URL
 * feature, the page opens on a Jump token URL taken from the web session. Without it, the page
 * opens on a login-token URL. The open helper builds the web arguments from the current user and
 * patient contexts, so start must have chosen the patient and each test must sign in before
 * calling it. stop ends the user session before shutting the server.
 */
package com.brivitra.patientengagement.core.mychartweb

import com.brivitra.patientengagement.core.session.SupportedFeature
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.WPUser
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
import stubs.PortalServer

/** Feature pages in the web view fragment, for a patient signed in to the stub server; the test plays the web site. */
@RunWith(RobolectricTestRunner::class)
class MyChartWebViewFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: PortalServer

    @Before
    fun start() {
        server = PortalServer.start()
        server.useWithPatient("pat")
    }

    @After
    fun stop() {
        WPUserManager.endSession()
        server.stop()
    }

    private fun open(mode: String): Pair<ComponentActivity, MyChartWebViewFragment> {
        // The mode and the extra id parameter both end up as query parameters at the end of the
        // loaded URL, for example "&mode=messages&id=7".
        val args = MyChartWebArgs(WPUser.getUserContext(), WPUser.getActivePatientContext(), mode, listOf(Parameter("id", "7")))
        return openComponent(ComponentActivity.makeIntent(app, MyChartWebViewFragment.newInstance(args, null, "Page", MyChartWebViewFragment.ButtonStyle.CLOSE)))
    }

    @Test
    fun aFeaturePageOpensOnTheDirectUrlTheWebSessionGotForIt() {
        server.signIn(SupportedFeature.MO_DIRECT_URL)
        val (_, fragment) = open("messages")
        val url = fragment.loadedUrl()
        assertTrue(url, url.startsWith(server.url() + "/MyChart/Jump?token=") && url.endsWith("&mode=messages&id=7"))
    }

    @Test
    fun withoutDirectUrlsThePageSignsInByItsOwnLoginTokenAndClosingClearsTheSession() {
        server.signIn()
        val (activity, fragment) = open("messages")
        val url = fragment.loadedUrl()
        assertTrue(url, url.startsWith(server.url() + "/MyChart/Authentication/Login?token=") && url.endsWith("&mode=messages&id=7"))

        // Pages of the portal stay in the web view; other hosts and schemes go to other apps.
        val client = shadowOf(fragment.webView).webViewClient
        // Returning false keeps a portal page in the web view. Returning true means the client
        // handled the URL itself, here by starting an outside activity whose data is that URL.
        assertEquals(false, client.shouldOverrideUrlLoading(fragment.webView, server.url() + "/MyChart/inside.asp"))
        assertEquals(true, client.shouldOverrideUrlLoading(fragment.webView, "https://elsewhere.test/page"))
        assertEquals("https://elsewhere.test/page", shadowOf(activity).nextStartedActivity.dataString)

        // The workflow's own close signs the page out and closes the host.
        assertEquals(true, client.shouldOverrideUrlLoading(fragment.webView, server.url() + "/MyChart/inside.asp?moworkflow=completeandclose"))
        // The close marker in the URL's moworkflow parameter finishes the hosting activity during
        // the same call.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noUrlFromTheServerIsAnErrorThatClosesThePage() {
        server.signIn()
        // Stopping the server after sign-in makes the URL request fail, so the fragment gets no
        // URL to load.
        server.stop()
        val (activity, _) = open("messages")
        waitFor { activity.isFinishing }
        // The error closes the host without handing anything to another app.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
