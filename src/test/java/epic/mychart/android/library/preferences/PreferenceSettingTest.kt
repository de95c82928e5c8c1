/*
 * Robolectric tests of the switch settings in the app preferences, found by flattening every
 * section and keeping the PreferenceSetting entries. For each switch, applyValue returns the value
 * now in effect and readStoredValue reads it back; the tests check that the two agree. They also
 * check the side effects of applying: the window's secure flag, the application API flags, local
 * broadcasts and allowed locales. A local receiver registered in setup collects the
 * app-review-mode and demo-mode broadcasts in heard. The last test points the internal phonebook
 * preference at the stub server's phonebook and loads the organizations from it.
 */
package epic.mychart.android.library.preferences

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.broadcast.intentFilterOf
import com.brivitra.patientengagement.core.utilities.broadcast.unwrapAction
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.prelogin.phonebook.PhonebookLoader
import epic.mychart.android.library.customobjects.PhonebookError
import epic.mychart.android.library.customobjects.PhonebookResult
import com.brivitra.patientengagement.authentication.login.awaitUntil
import stubs.PortalServer
import epic.mychart.android.library.utilities.phonebookEntry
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

/** Each switch of the app preferences stores its value, applies it and reads it back. */
@RunWith(RobolectricTestRunner::class)
class PreferenceSettingTest {
    private lateinit var activity: AppCompatActivity
    private val heard = mutableListOf<String>()
    /**
     * A getter that is recomputed on each read, so it always reflects the current sections.
     */
    private val settings get() = MyChartPreferenceSettings.getFullSections().flatMap { it.preferences }.filterIsInstance<PreferenceSetting>()
    /**
     * first throws NoSuchElementException when no switch has this key.
     */
    private fun setting(key: MyChartPreference) = settings.first { it.key == key }

    @Before
    fun start() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        BroadcastManager.registerLocalReceiver(activity.application, object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { heard += intent.unwrapAction() }
        }, intentFilterOf(listOf(IAuthenticationComponentAPI.ACTION_APP_REVIEW_MODE_CHANGED, IAuthenticationComponentAPI.ACTION_DEMO_MODE_CHANGED)))
    }

    @Test
    fun everySwitchStoresItsValueAndReadsItBack() {
        // Exactly ten switches; adding or removing one changes this count.
        assertEquals(10, settings.size)
        // The sequence true, false, true turns each switch on, off and on again, which covers both
        // directions.
        for (value in listOf(true, false, true)) {
            settings.forEach {
                // The key name labels any failure; applyValue must return the value it was given.
                assertEquals(it.key.name, value, it.applyValue(activity, value))
                assertEquals(it.key.name, value, it.readStoredValue())
            }
        }
    }

    @Test
    fun theSwitchesApplyTheirValues() {
        // Turning screenshots off sets FLAG_SECURE on the window, and turning them on clears it
        // again.
        setting(MyChartPreference.EnableScreenShots).applyValue(activity, false)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        setting(MyChartPreference.EnableScreenShots).applyValue(activity, true)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE == 0)

        setting(MyChartPreference.EnableCustomServer).applyValue(activity, true)
        setting(MyChartPreference.EnableSiteWideThemeOverrides).applyValue(activity, true)
        setting(MyChartPreference.AppReviewMode).applyValue(activity, true)
        setting(MyChartPreference.DemoMode).applyValue(activity, true)
        // Idling delivers anything the switches posted to the main looper, including the
        // broadcasts, before the checks run.
        shadowOf(Looper.getMainLooper()).idle()
        val api = getApplicationApi()!!
        assertTrue(api.isCustomServerEnabled && api.isSiteWideThemeOverridesEnabled && api.isAppReviewModeEnabled && api.isDemoModeEnabled)
        assertTrue(UserAgentProvider.getInstance().userAgentString.startsWith("EpicMyChart-Android"))
        // heard listens for these two actions only; they arrive in the order their switches were
        // applied.
        assertEquals(listOf(IAuthenticationComponentAPI.ACTION_APP_REVIEW_MODE_CHANGED, IAuthenticationComponentAPI.ACTION_DEMO_MODE_CHANGED), heard)

        // An organization offering en and es, so it starts with two allowed locales.
        val server = WebServer(phonebookEntry("en", "en,es", "en-US") as IPEOrganization)
        assertEquals(2, server.getAllowedLocales(activity).size)
        setting(MyChartPreference.AllowAllLocales).applyValue(activity, true)
        // With all locales allowed, the same organization offers more than its own two.
        assertTrue(server.getAllowedLocales(activity).size > 2)
    }

    @Test
    fun healthConnectAndTheWebViewCacheStartOnTheOthersOffAndScreenshotsNeedAnActivity() {
        settings.forEach {
            // Only these two switches start on; every other switch reads false by default.
            assertEquals(it.key.name, it.key in setOf(MyChartPreference.EnableHealthConnectSwitch, MyChartPreference.EnableWebViewCache), it.readStoredValue())
        }
        // With the application context instead of an activity, applyValue returns false and
        // nothing is stored, as the read-back shows.
        assertFalse(setting(MyChartPreference.EnableScreenShots).applyValue(activity.application, true))
        assertFalse(setting(MyChartPreference.EnableScreenShots).readStoredValue())
    }

    @Test
    fun thePhonebookPreferenceSelectsTheInternalPhonebookThatTheOrganizationsComeFrom() {
        val server = PortalServer.start()
        val heardPhonebook = mutableListOf<String>()
        BroadcastManager.registerLocalReceiver(activity.application, object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { heardPhonebook += intent.unwrapAction() }
        }, IAuthenticationComponentAPI.ACTION_INTERNAL_PHONEBOOK_CHANGED)
        val phonebook = PhonebookPreference(MyChartPreference.InternalPhonebook, R.string.wp_preferences_phonebook_title)
        // Before any change, the value is that of the first organization server.
        assertEquals(MyChartPreferenceSettings.getOrgServers().first().value, phonebook.getValue())
        assertEquals(listOf("Dev", "QA", "Staging", "Prod", "ProdBackup", "Floaters"), phonebook.getOptions().map { it.first })
        val url = server.url() + "/phonebook.json"
        // applyUpdate returns the value it stored, here the stub's phonebook URL, and announces
        // the change by broadcast.
        assertEquals(url, phonebook.applyUpdate(activity, url))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(IAuthenticationComponentAPI.ACTION_INTERNAL_PHONEBOOK_CHANGED), heardPhonebook)
        assertEquals(url, phonebook.getValue())

        // Set by the success callback; awaitUntil below waits for it.
        var orgIds: List<String>? = null
        PhonebookLoader.load(activity, object : PhonebookLoader.PhonebookCallback {
            override fun onPhonebookLoaded(result: PhonebookResult<*>, useCachedPhonebook: Boolean, isAsyncCachedPhonebook: Boolean) {
                orgIds = result.servers.map { (it as WebServer).orgId }
            }
            override fun onPhonebookError(error: PhonebookError) {}
        })
        awaitUntil { orgIds != null }
        // These ids come from the stub's phonebook, which shows that the loader used the URL just
        // stored.
        assertEquals(listOf("BRAMBLE", "RIVERSIDE", "RIVERVIEW", "AMSTEL"), orgIds)
        server.stop()
    }
}
