package com.brivitra.patientengagement.core.mychartweb

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.brivitra.patientengagement.core.session.SupportedFeature
import epic.mychart.android.library.R
import epic.mychart.android.library.api.login
import epic.mychart.android.library.components.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.PortalServer

/** Runs the main looper until the condition holds (30 s at most). */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition() && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    assertTrue("timed out", condition())
}

/**
 * Signs the server's user "pat" in; with direct URLs the sign-in starts the web session, whose
 * home page the test finishes as the web site would.
 */
fun PortalServer.signIn(vararg features: SupportedFeature) {
    assertEquals(LoginStatus.Success, login("pat", "secret", *features))
    if (features.isNotEmpty()) {
        val background = WebSessionManager::class.java.getDeclaredField("webViewReference").apply { isAccessible = true }
        waitFor { (background.get(WebSessionManager.instance) as WebView?)?.let { shadowOf(it).lastLoadedUrl } != null }
        val webView = background.get(WebSessionManager.instance) as WebView
        webView.webViewClient.onPageFinished(webView, url() + "/MyChart/Home")
        waitFor { WebSessionManager.hasSessionSetUp() }
    }
}

/** Starts the component activity of the intent and gives its web view fragment. */
fun openComponent(intent: Intent): Pair<ComponentActivity, MyChartWebViewFragment> {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java, intent).setup().get()
    return activity to activity.supportFragmentManager.findFragmentById(R.id.wp_component_fragment_container) as MyChartWebViewFragment
}

/** The URL the fragment's web view loaded, once it has. */
fun MyChartWebViewFragment.loadedUrl(): String {
    waitFor { shadowOf(webView).lastLoadedUrl != null }
    return shadowOf(webView).lastLoadedUrl
}
