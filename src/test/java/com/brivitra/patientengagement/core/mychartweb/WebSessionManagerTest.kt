/*
 * Tests WebSessionManager's hidden web session for a user signed in against the stub PortalServer;
 * the test acts as the web site by calling the background WebView's client callbacks by hand. The
 * background WebView is read by reflection from the private webViewReference field of the
 * singleton instance. sessionReady registers a queue-complete listener and returns a reader of its
 * result, which stays null until the listener fires. This lets a test register before driving
 * pages and then poll with awaitReady.
 */
package com.brivitra.patientengagement.core.mychartweb

import android.os.Looper
import android.webkit.WebView
import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.brivitra.patientengagement.core.session.SupportedFeature
import epic.mychart.android.library.api.login
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.general.WPUserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PortalServer

/** The hidden web session of a signed-in user, against the stub server; the test plays the web site's pages. */
@RunWith(RobolectricTestRunner::class)
class WebSessionManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: PortalServer

    @Before
    fun start() {
        server = PortalServer.start()
        server.useWithPatient("pat")
        WebSessionManager.onLoginStart()
    }

    @After
    fun stop() {
        WPUserManager.endSession()
        server.stop()
    }

    private fun backgroundWebView() = WebSessionManager::class.java.getDeclaredField("webViewReference")
        .apply { isAccessible = true }.get(WebSessionManager.instance) as WebView?

    private fun signInAndStartSession(vararg features: SupportedFeature): WebView? {
        assertEquals(LoginStatus.Success, login("pat", "secret", *features))
        // When features are passed, the helper waits until the background WebView has loaded its
        // first URL. With no features the second test expects no WebView at all.
        if (features.isNotEmpty()) waitFor { backgroundWebView()?.let { shadowOf(it).lastLoadedUrl } != null }
        return backgroundWebView()
    }

    private fun sessionReady(): () -> Boolean? {
        var ready: Boolean? = null
        WebSessionManager.addWebSessionQueueCompleteListener(true) { ready = it }
        // Idles the main looper once so any work the registration posts has run before the reader
        // is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return { ready }
    }

    private fun awaitReady(ready: () -> Boolean? = sessionReady()): Boolean? {
        waitFor { ready() != null }
        return ready()
    }

    @Test
    fun theSessionOpensOnTheServersLoginTokenAndClosesOnTheLogoutUrlItAskedFor() {
        val loginPage = signInAndStartSession(SupportedFeature.MO_DIRECT_URL)!!
        assertTrue(shadowOf(loginPage).lastLoadedUrl.startsWith(server.url() + "/MyChart/Authentication/Login?token="))
        // Finishing on a home page, rather than the login page, is what reports the session as
        // ready.
        loginPage.webViewClient.onPageFinished(loginPage, server.url() + "/MyChart/Home")
        assertEquals(true, awaitReady())
        assertEquals(WPUser.getCurrentUser()!!.identifier, WebSessionManager.getSessionUserContext()!!.user!!.identifier)

        WebSessionManager.cleanUpSession(app, true)
        // Cleanup puts a new background WebView in place for the logout page, so the wait compares
        // identity against the login page's view.
        waitFor { backgroundWebView() !== loginPage }
        val logoutUrl = shadowOf(backgroundWebView()).lastLoadedUrl
        assertTrue(logoutUrl, logoutUrl.startsWith(server.url() + "/MyChart/Jump?token=") && logoutUrl.endsWith("&mode=logout"))
        backgroundWebView()!!.webViewClient.onPageFinished(backgroundWebView(), logoutUrl)
        waitFor { !WebSessionManager.hasSessionSetUp() }
    }

    @Test
    fun aPassingPageWaitsAnErrorPageFailsAndWithoutDirectUrlsNothingRuns() {
        val loginPage = signInAndStartSession(SupportedFeature.MO_DIRECT_URL)!!
        val client = loginPage.webViewClient
        val ready = sessionReady()
        // A finished login page is a passing page: the session keeps waiting, so the result is
        // still null after idling.
        client.onPageFinished(loginPage, server.url() + "/MyChart/Authentication/Login")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ready())
        // A page whose URL carries mode=error fails the session; it reports false and leaves no
        // session user context.
        client.onPageFinished(loginPage, server.url() + "/MyChart/Home?mode=error")
        assertEquals(false, awaitReady(ready))
        assertNull(WebSessionManager.getSessionUserContext())

        WPUserManager.endSession()
        WebSessionManager.onLoginStart()
        // Signing in with no features starts no web session, yet the listener still receives
        // false.
        assertNull(signInAndStartSession())
        assertEquals(false, awaitReady())
    }

    @Test
    fun aFailedSignInEndsTheWaitForTheSession() {
        // A rejected password also completes the wait, with false.
        assertNotEquals(LoginStatus.Success, login("pat", "wrong", SupportedFeature.MO_DIRECT_URL))
        assertEquals(false, awaitReady())
    }
}
