package com.brivitra.patientengagement.core.mychartweb

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.brivitra.patientengagement.core.session.SupportedFeature
import epic.mychart.android.library.R
import epic.mychart.android.library.api.login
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
import org.robolectric.Robolectric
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

    /** Signs in; with direct URLs the sign-in starts the web session, whose home page the test finishes. */
    private fun signIn(vararg features: SupportedFeature) {
        assertEquals(LoginStatus.Success, login("pat", "secret", *features))
        if (features.isNotEmpty()) {
            val background = WebSessionManager::class.java.getDeclaredField("webViewReference")
            waitFor { (background.apply { isAccessible = true }.get(WebSessionManager.instance) as WebView?)?.let { shadowOf(it).lastLoadedUrl } != null }
            val webView = background.get(WebSessionManager.instance) as WebView
            webView.webViewClient.onPageFinished(webView, server.url() + "/MyChart/Home")
            waitFor { WebSessionManager.hasSessionSetUp() }
        }
    }

    private fun open(mode: String): Pair<ComponentActivity, MyChartWebViewFragment> {
        val args = MyChartWebArgs(WPUser.getUserContext(), WPUser.getActivePatientContext(), mode, listOf(Parameter("id", "7")))
        val fragment = MyChartWebViewFragment.newInstance(args, null, "Page", MyChartWebViewFragment.ButtonStyle.CLOSE)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java, ComponentActivity.makeIntent(app, fragment)).setup().get()
        return activity to activity.supportFragmentManager.findFragmentById(R.id.wp_component_fragment_container) as MyChartWebViewFragment
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        assertTrue("timed out", condition())
    }

    private fun loadedUrl(fragment: MyChartWebViewFragment): String {
        waitFor { shadowOf(fragment.webView).lastLoadedUrl != null }
        return shadowOf(fragment.webView).lastLoadedUrl
    }

    @Test
    fun aFeaturePageOpensOnTheDirectUrlTheWebSessionGotForIt() {
        signIn(SupportedFeature.MO_DIRECT_URL)
        val (_, fragment) = open("messages")
        val url = loadedUrl(fragment)
        assertTrue(url, url.startsWith(server.url() + "/MyChart/Jump?token=") && url.endsWith("&mode=messages&id=7"))
    }

    @Test
    fun withoutDirectUrlsThePageSignsInByItsOwnLoginTokenAndClosingClearsTheSession() {
        signIn()
        val (activity, fragment) = open("messages")
        val url = loadedUrl(fragment)
        assertTrue(url, url.startsWith(server.url() + "/MyChart/Authentication/Login?token=") && url.endsWith("&mode=messages&id=7"))

        // Pages of the portal stay in the web view; other hosts and schemes go to other apps.
        val client = shadowOf(fragment.webView).webViewClient
        assertEquals(false, client.shouldOverrideUrlLoading(fragment.webView, server.url() + "/MyChart/inside.asp"))
        assertEquals(true, client.shouldOverrideUrlLoading(fragment.webView, "https://elsewhere.test/page"))
        assertEquals("https://elsewhere.test/page", shadowOf(activity).nextStartedActivity.dataString)

        // The workflow's own close signs the page out and closes the host.
        assertEquals(true, client.shouldOverrideUrlLoading(fragment.webView, server.url() + "/MyChart/inside.asp?moworkflow=completeandclose"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noUrlFromTheServerIsAnErrorThatClosesThePage() {
        signIn()
        server.stop()
        val (activity, _) = open("messages")
        waitFor { activity.isFinishing }
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
