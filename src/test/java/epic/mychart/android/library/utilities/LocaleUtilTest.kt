/*
 * Robolectric tests that sign the user pat in against a PortalServer, using an entry built by
 * phonebookEntry, and then check the locales that LocaleUtil, the current WebServer and
 * PhonebookLocaleSourceReader report. Each test gets a fresh server in start. The session, the
 * locale override and the device's locale list are static state, so stop must reset all of them or
 * they would carry into the next test.
 */
package epic.mychart.android.library.utilities

import android.content.Intent
import android.os.LocaleList
import android.os.Looper
import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.brivitra.patientengagement.core.locales.Language
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.locales.Region
import com.brivitra.patientengagement.core.locales.Script
import epic.mychart.android.library.api.login
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.general.WPUserManager
import epic.mychart.android.library.locales.PhonebookLocaleSourceReader
import epic.mychart.android.library.prelogin.WebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PortalServer

/** The locales of the server signed in to, as its phonebook entry gives them. */
@RunWith(RobolectricTestRunner::class)
class LocaleUtilTest {
    /**
     * This is rebuilt for each test in start, and is prepared there for pat, the user that every
     * login here signs in as.
     */
    private lateinit var server: PortalServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = PortalServer.start()
        server.useWithPatient("pat")
    }

    @After
    fun stop() {
        WPUserManager.endSession()
        // Clearing the override and restoring en-US undoes the fr-FR override and the es-US device
        // list set by the locale-change test.
        LocaleUtil.currentLocaleOverride = null
        LocaleList.setDefault(LocaleList.forLanguageTags("en-US"))
        server.stop()
    }

    @Test
    fun theSignedInServersPhonebookEntryGivesTheDefaultAllowedAndFormatterLocales() {
        // The entry has default es, allowed "en,es" and formatter es-MX. Each allowed language
        // takes the formatter's region MX, which gives en-MX and es-MX in the listed order.
        assertEquals(LoginStatus.Success, login(phonebookEntry("es", "en,es", "es-MX"), "pat", "secret"))
        assertEquals(PELocale.fromString("es-MX"), LocaleUtil.defaultLocale)
        assertEquals(listOf(PELocale.fromString("en-MX"), PELocale.fromString("es-MX")), LocaleUtil.getAllowedLocales(app))
        // The device's en-US matches the allowed English by language; formatting keeps the server's region.
        assertEquals(PELocale.fromString("en-MX"), LocaleUtil.currentPELocale)
        assertEquals(PELocale.fromString("en-MX"), LocaleUtil.formatterLocale)
        assertEquals(PELocale.fromString("en-MX"), LocaleUtil.currencyFormatterLocale)
    }

    @Test
    fun aDeviceLocaleChangeReachesHandleLocaleSwitchUnlessACustomLocaleIsSet() {
        login(phonebookEntry("en", "en,es", "en-US"), "pat", "secret")
        LocaleList.setDefault(LocaleList.forLanguageTags("es-US"))
        app.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        // The broadcast is delivered on the main looper, so idle() must run before the web
        // server's locale is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PELocale.fromString("es-US"), WebServer.current!!.currentLocale)

        // With an override set, the next device change to en-US no longer moves the web server,
        // which stays at es-US, while currentPELocale reports fr-FR.
        LocaleUtil.currentLocaleOverride = PELocale.fromString("fr-FR")
        LocaleList.setDefault(LocaleList.forLanguageTags("en-US"))
        app.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PELocale.fromString("es-US"), WebServer.current!!.currentLocale)
        assertEquals(PELocale.fromString("fr-FR"), LocaleUtil.currentPELocale)
    }

    @Test
    fun anArabicServerFormatsAsEnglishGbButItsCurrencyKeepsTheRegion() {
        login(phonebookEntry("ar", "ar", "ar-AE"), "pat", "secret")
        assertEquals(PELocale.arabicAE, LocaleUtil.currentPELocale)
        // Number and date formatting for ar-AE uses en-GB, but currency formatting keeps ar-AE,
        // and isOrderMonthWeekday is false.
        assertEquals(PELocale.englishGB, LocaleUtil.formatterLocale)
        assertEquals(PELocale.arabicAE, LocaleUtil.currencyFormatterLocale)
        assertFalse(LocaleUtil.isOrderMonthWeekday())
    }

    @Test
    fun anEntryWithoutLanguagesGivesEnglishUsAndChineseGetsTheSimplifiedScript() {
        // With empty default and allowed languages, both reads fall back to en-US, and the
        // formatter value es does not change that.
        assertEquals(PELocale.englishUS, PhonebookLocaleSourceReader(phonebookEntry("", "", "es")).readDefaultLocale(app))
        assertEquals(listOf(PELocale.englishUS), PhonebookLocaleSourceReader(phonebookEntry("", "", "es")).readLocales(app))
        // In "zh,,en" the empty middle item gives no locale. Chinese gains the simplified script,
        // and both locales take region CN from zh-CN.
        assertEquals(listOf(PELocale(Language.chinese, Region("CN"), Script.simplifiedChinese), PELocale(Language.english, Region("CN"))),
            PhonebookLocaleSourceReader(phonebookEntry("zh", "zh,,en", "zh-CN")).readLocales(app))
    }
}
