/*
 * Covers three utilities. WebUtil adds or replaces the lang query parameter, LocaleUtil reports
 * right-to-left from a context's layout direction, and AuditUtil logs a feature use to the stub
 * portal. The audit test points the custom server URL at the stub and sets a signed-in context for
 * a test user. It then detects the call by that user's ticket changing.
 */
package com.brivitra.patientengagement.core.utilities

import android.content.res.Configuration
import android.os.Looper
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.webservice.TestOrganization
import com.brivitra.patientengagement.core.webservice.TestUser
import epic.mychart.android.library.customobjects.MyChartManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PortalServer
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theLocaleQueryParameterIsAddedOrReplaced() {
        assertNull(WebUtil.addLocaleQueryParamToUrl(app, null))
        assertEquals("https://org.test/privacy?lang=en-US", WebUtil.addLocaleQueryParamToUrl(app, "https://org.test/privacy"))
        // An existing lang is removed from its place and the current locale's tag is appended at
        // the end, so "?lang=fr&a=1" becomes "?a=1&lang=en-US".
        assertEquals("https://org.test/privacy?a=1&lang=en-US", WebUtil.addLocaleQueryParamToUrl(app, "https://org.test/privacy?lang=fr&a=1"))
    }

    @Test
    fun rightToLeftFollowsTheLayoutDirection() {
        // A null context counts as left-to-right.
        assertFalse(LocaleUtil.isRightToLeft(null))
        assertFalse(LocaleUtil.isRightToLeft(app))
        // Copies the app's configuration and changes only its layout direction, to the one for
        // Arabic.
        val arabic = Configuration(app.resources.configuration).apply { setLayoutDirection(Locale("ar")) }
        assertTrue(LocaleUtil.isRightToLeft(app.createConfigurationContext(arabic)))
    }

    @Test
    fun featureUseIsLoggedOnThePortalForTheSignedInUser() {
        val server = PortalServer.start()
        try {
            // The custom server URL directs web service calls to the stub's api path.
            MyChartManager.getMyChartManager().customServerUrlValue = server.url() + "/MyChart/api"
            MyChartManager.getMyChartManager().setCustomServerEnabled(app, true)
            val alex = TestUser("alex", "alex-ticket-1")
            // Clears any earlier context so that alex's is the one in use.
            ContextProvider.get().clearContext()
            ContextProvider.get().getContext(TestOrganization, alex)

            AuditUtil.logFeatureUse(AuditUtil.FeatureTrackingMetric.HEALTH_CONNECT_BACKGROUND_ACCESS_PD_SHOWN)

            // The portal accepts the call and rotates the ticket, which the response processor stores.
            val deadline = System.currentTimeMillis() + 30_000
            while (alex.ticket == "alex-ticket-1" && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            assertNotEquals("alex-ticket-1", alex.ticket)
        } finally {
            ContextProvider.get().clearContext()
            server.stop()
        }
    }
}
