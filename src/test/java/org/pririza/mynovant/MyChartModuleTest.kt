/*
 * Robolectric tests that call MyChartModule against a PortalServer as React Native's JavaScript
 * would: launching deep links, fetching FDI links through callbacks and logging out after idle
 * time. The module's context returns proxies for every JavaScript module, and these record each
 * call's arguments in emitted, so events sent to JavaScript become lists to compare. start resets
 * navigationRouteOnCompletion and MainActivity.myChartOpen, because these static values would
 * otherwise survive between tests. Tests that need a session call login before using the module.
 */
package org.pririza.mynovant

import com.brivitra.patientengagement.authentication.login.awaitUntil
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaScriptModule
import epic.mychart.android.library.api.classes.WPAPIPersonManager
import epic.mychart.android.library.api.login
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.general.WPUserManager
import epic.mychart.android.library.prelogin.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.Date
import stubs.PortalServer

/** Calls the native module as JavaScript would; the recorded emits stand for JavaScript's side. */
@RunWith(RobolectricTestRunner::class)
class MyChartModuleTest {
    private lateinit var server: PortalServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each entry is the argument list of one call on any JavaScript module, for example
     * EVENT_LOGOUT followed by "SplashScreen".
     */
    private val emitted = mutableListOf<List<Any?>>()
    /**
     * This is lazy, so the context is built on first use inside a test, after Robolectric has
     * created the application.
     */
    private val module by lazy {
        MyChartModule(object : BridgeReactContext(app) {
            @Suppress("UNCHECKED_CAST")
            override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
                Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, args -> emitted.add(args.toList()); null } as T
        })
    }

    @Before
    fun start() {
        server = PortalServer.start()
        // Only pat gets futureappointment access and ann gets none, and the first test depends on
        // that difference.
        server.useWithPatient("pat", "futureappointment")
        server.useWithPatient("ann")
        MyChartModule.navigationRouteOnCompletion = null
        MainActivity.myChartOpen = false
    }

    @After
    fun stop() = server.stop()

    @Test
    fun launchStartsTheAppointmentOnlyWhenAccessIsAllowed() {
        login("ann", "secret")
        module.launch("FutureAppointmentDetails", "123")
        module.launchActivity("epichttp://futureappointment?csn=123")
        // Ann lacks the access, so neither the named launch nor the raw deep link starts any
        // activity.
        assertNull(shadowOf(app).nextStartedActivity)

        login("pat", "secret")
        module.launch("FutureAppointmentDetails", "123")
        // launch turns FutureAppointmentDetails with id 123 into the deep link csn=123.
        assertEquals("epichttp://futureappointment?csn=123", shadowOf(app).nextStartedActivity.dataString)
        module.launchActivity("epichttp://futureappointment?csn=456")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("epichttp://futureappointment?csn=456", intent.dataString)
        assertTrue(MainActivity.myChartOpen)
        // Starting a deep link marks the screen open and sets the timer start, which the
        // idle-logout tests depend on.
        assertTrue(MyChartModule.myChartTimerStart != null)
    }

    @Test
    fun signedOutTheLinkStartsWithoutTheCheckAndReachesTheSplashScreen() {
        WPUserManager.endSession()
        module.launch("FutureAppointmentDetails", "CSN-51207")
        module.launchActivity("epichttp://futureappointment?csn=CSN-5120")
        // Signed out, both starts skip the access check. The loop takes the two intents in the
        // order that nextStartedActivity returns them and checks that each resolves to
        // SplashActivity.
        for (csn in listOf("CSN-5120", "CSN-51207")) {
            val intent = shadowOf(app).nextStartedActivity
            assertEquals("epichttp://futureappointment?csn=$csn", intent.dataString)
            assertEquals(SplashActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        }
        assertTrue(MainActivity.myChartOpen)
        // An empty string and a link with no host start nothing.
        module.launchActivity("")
        module.launchActivity("epichttp://")
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun fdiLinkCallsBackWithTheServersUrlAndReportsAFailure() {
        login("pat", "secret")
        val urls = mutableListOf<Any?>()
        // The callback appends every argument it receives, so urls grows by one entry for each
        // argument passed.
        val callback = Callback { args -> urls.addAll(args) }
        module.FDILink("F7", callback)
        // FDILink answers asynchronously, so the test waits for the callback.
        awaitUntil { urls.isNotEmpty() }
        // The URL built by GetFdiSessionUrl is the server URL, /fdi/, the patient's account P-pat
        // and the id F7, followed by a session query.
        assertTrue(urls.single().toString().startsWith(server.url() + "/fdi/P-pat/F7?session="))

        WPUser.getCurrentUser()!!.setToken("expired", TokenType.MyChart)
        module.FDILink("F7", callback)
        // With the token replaced, the callback gets null and then a String, while urls[0] still
        // holds the first URL, so the list reaches three entries.
        awaitUntil { urls.size == 3 }
        assertNull(urls[1])
        assertTrue(urls[2] is String)
    }

    @Test
    fun logoutAfterTenIdleMinutesSendsJavaScriptToTheSplashScreen() {
        login("pat", "secret")
        module.launchActivity("epichttp://futureappointment?csn=123")
        // This puts the last activity 11 minutes (11 * 60 * 1000 ms) ago, beyond the ten idle
        // minutes in the test's name.
        MainActivity.lastActiveDate = Date(System.currentTimeMillis() - 11 * 60 * 1000)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // Logout through the registered IApplicationComponentAPI reaches the app's handler, whose
        // effects the assertions below observe.
        ComponentAPIProvider.get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)!!.logout(activity, null, true, false)

        assertTrue(MainActivity.isSigningOut)
        assertNull(MyChartModule.myChartTimerStart)
        assertFalse(MainActivity.myChartOpen)
        // A timed-out logout emits EVENT_LOGOUT with the route SplashScreen, and it is the only
        // emit.
        assertEquals(listOf(listOf(MyChartModule.EVENT_LOGOUT, "SplashScreen")), emitted)
        assertTrue(activity.isFinishing)
        assertNull(WPAPIPersonManager.getCurrentPerson())
    }

    @Test
    fun aLogoutSoonAfterSigningInAgainCarriesNoRouteOfTheTimedOutOne() {
        login("pat", "secret")
        val logout = { ComponentAPIProvider.get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)!!.logout(Robolectric.buildActivity(Activity::class.java).setup().get(), null, true, false) }
        module.launchActivity("epichttp://futureappointment?csn=123")
        MainActivity.lastActiveDate = Date(System.currentTimeMillis() - 11 * 60 * 1000)
        logout()

        login("pat", "secret")
        // Two minutes idle is under the limit, so this logout emits a null route and leaves
        // navigationRouteOnCompletion null, showing that the first logout's route was not carried
        // over.
        MainActivity.lastActiveDate = Date(System.currentTimeMillis() - 2 * 60 * 1000)
        logout()

        assertEquals(listOf(listOf(MyChartModule.EVENT_LOGOUT, "SplashScreen"), listOf(MyChartModule.EVENT_LOGOUT, null)), emitted)
        assertNull(MyChartModule.navigationRouteOnCompletion)
    }
}
