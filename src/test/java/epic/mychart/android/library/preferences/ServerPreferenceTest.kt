/*
 * Checks how ServerPreference applies a typed value for the custom server address and for the
 * custom locale, and what each update broadcasts. Each test starts a PortalServer with a patient,
 * clears the manager's custom server URL, and registers a local receiver that records every
 * custom-server or phonebook broadcast in heard as "action:flag". Teardown ends the session, drops
 * the locale override and stops the server. Address updates go through apply(), which idles the
 * main looper so that queued broadcasts arrive before a test reads heard.
 */
package epic.mychart.android.library.preferences

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getAuthenticationApi
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.broadcast.intentFilterOf
import com.brivitra.patientengagement.core.utilities.broadcast.unwrapAction
import epic.mychart.android.library.R
import epic.mychart.android.library.api.login
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.general.WPUserManager
import epic.mychart.android.library.utilities.LocaleUtil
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

/** The custom server address and the custom locale of the app preferences. */
@RunWith(RobolectricTestRunner::class)
class ServerPreferenceTest {
    private lateinit var server: PortalServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Receiver log with one "action:status" string per broadcast. JUnit builds a new test instance
     * for each test, so the list starts empty every time.
     */
    private val heard = mutableListOf<String>()
    private val address = ServerPreference(MyChartPreference.CustomServerAddress, R.string.wp_preferences_customserver_title)

    @Before
    fun start() {
        server = PortalServer.start()
        server.useWithPatient("pat")
        // Each test starts without a stored custom server URL, because the broadcast counts
        // asserted below depend on what was stored before.
        MyChartManager.getMyChartManager().customServerUrlValue = null
        BroadcastManager.registerLocalReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // getBooleanExtra defaults to false, so a broadcast without the status extra is
                // logged with ":false", as the phonebook case expects.
                heard += intent.unwrapAction() + ":" + intent.getBooleanExtra(IAuthenticationComponentAPI.EXTRA_CUSTOM_SERVER_STATUS, false)
            }
        }, intentFilterOf(listOf(IAuthenticationComponentAPI.ACTION_CUSTOM_SERVER_STATUS_CHANGED, IAuthenticationComponentAPI.ACTION_INTERNAL_PHONEBOOK_CHANGED)))
    }

    @After
    fun stop() {
        WPUserManager.endSession()
        LocaleUtil.currentLocaleOverride = null
        server.stop()
    }

    /**
     * Passes applyUpdate's return value through unchanged. Idling the main looper afterwards
     * delivers any broadcast the update posted before heard is checked.
     */
    private fun apply(url: String): String = address.applyUpdate(app, url).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun theCustomServerAddressIsBroadcastAndTheSignInGoesThere() {
        // The address points at the running server's API path, so the later login reaches this
        // server through the custom phonebook entry.
        val url = server.url() + "/MyChart/api"
        assertEquals(url, apply(url))
        assertEquals(listOf(IAuthenticationComponentAPI.ACTION_CUSTOM_SERVER_STATUS_CHANGED + ":true"), heard)
        // The phonebook entry is built from the address just applied, and the !! fails the test if
        // no entry was made.
        assertEquals(LoginStatus.Success, login(WPUserManager.getCustomServerPhonebookEntry(app)!!, "pat", "secret"))
        assertTrue(getAuthenticationApi()!!.supportsTwoFactorOptIn(WPUser.getUserContext()))
    }

    @Test
    fun aPhonebookAddressTellsOfThePhonebookAndADisabledCustomServerOnlyKeepsTheAddress() {
        // An address naming a phonebook file sends the phonebook broadcast instead of the
        // custom-server one. It carries no status extra, hence ":false".
        apply("https://test.server.example/pb.xml")
        assertEquals(listOf(IAuthenticationComponentAPI.ACTION_INTERNAL_PHONEBOOK_CHANGED + ":false"), heard)
        // The same address in capitals adds no broadcast, so the comparison with the stored
        // address ignores case.
        apply("https://test.server.example/pb.xml".uppercase())
        assertEquals(1, heard.size)
        // With the custom server turned off, a new address is still stored and returned, but
        // nothing more is broadcast.
        MyChartManager.getMyChartManager().setCustomServerEnabled(app, false)
        assertEquals("https://other.example/MyChart", apply("https://other.example/MyChart"))
        assertEquals(1, heard.size)
    }

    @Test
    fun theCustomLocaleZzEpicStandsForMongolianAndCommandsUseTheGibberishLocale() {
        // A second ServerPreference over the locale preference. Applying it returns the text as
        // given, while the current locale becomes mn-MN and commands use the gibberish locale;
        // stop() undoes this through currentLocaleOverride.
        val locale = ServerPreference(MyChartPreference.CustomLocale, R.string.wp_preferences_custom_locale_title)
        assertEquals("zz-epic", locale.applyUpdate(app, "zz-epic"))
        assertEquals(PELocale.fromString("mn-MN"), LocaleUtil.currentPELocale)
        assertEquals(PELocale.gibberish, LocaleUtil.commandLocale)
    }
}
