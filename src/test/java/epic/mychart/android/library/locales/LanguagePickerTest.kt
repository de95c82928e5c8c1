/*
 * Robolectric tests of the language picker, run against a stub portal server with a signed-in
 * patient whose phonebook entry lists en, es and fr. Each test writes a locale into the picker's
 * initial locale state to simulate a choice, then calls onLanguageSelected. It then checks two
 * stores: the app-wide locale in AppCompatDelegate and the locale saved per organization. Setup
 * must run in order: server, patient, login, then an activity and a picker bound to the current
 * user context. Teardown resets the app locales and ends the session, so no state carries into the
 * next test.
 */
package epic.mychart.android.library.locales

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.locales.PELocale
import epic.mychart.android.library.api.login
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.general.WPUserManager
import epic.mychart.android.library.utilities.LocaleUtil
import epic.mychart.android.library.utilities.PELocaleSettings
import epic.mychart.android.library.utilities.phonebookEntry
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.PortalServer

/** The language picker applies the chosen locale to the app and saves it for the organization signed in to. */
@RunWith(RobolectricTestRunner::class)
class LanguagePickerTest {
    private lateinit var server: PortalServer
    private lateinit var activity: AppCompatActivity
    private lateinit var picker: LanguagePicker

    @Before
    fun start() {
        server = PortalServer.start()
        server.useWithPatient("pat")
        login(phonebookEntry("en", "en,es,fr", "en-US"), "pat", "secret")
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The picker needs the signed-in user context before any selection can be saved for that
        // user's organization.
        picker = LanguagePicker(activity).apply { setUserContext(getApplicationApi()!!.currentUserContext) }
    }

    @After
    fun stop() {
        // Application locales persist across tests in the same process, so they are reset to the
        // empty list, which means the system default.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        WPUserManager.endSession()
        server.stop()
    }

    /**
     * Presses one button of the newest alert dialog. Idling first lets the dialog be shown, and
     * idling afterwards runs whatever the click posts to the main looper.
     */
    private fun click(button: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTranslatedLocaleIsAppliedAndSavedForTheOrganization() {
        // Writing the state is how the test picks a language; from now until it is applied, the
        // picker reports unsaved changes.
        picker.initialLocaleState.value = PELocale.fromString("es-US")
        assertTrue(picker.hasUnsavedChanges())
        // es-US is applied at once with no disclaimer dialog, unlike fr-FR in the later tests.
        picker.onLanguageSelected(activity, activity.supportFragmentManager)
        assertEquals("es-US", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // ORG1 is the organization the login in setup signed in to.
        assertEquals(PELocale.fromString("es-US"), PELocaleSettings.getSavedLocale("ORG1"))
        assertFalse(picker.hasUnsavedChanges())
        // After the locale switch runs, LocaleUtil must report the same locale, so both stores
        // agree.
        LocaleUtil.handleLocaleSwitch(activity)
        assertEquals(PELocale.fromString("es-US"), LocaleUtil.currentPELocale)
    }

    @Test
    fun theDisclaimerKeepsItsTextsOverARecreatedScreen() {
        // A separate controller is kept so that this screen can be recreated later in the test.
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        picker.initialLocaleState.value = PELocale.fromString("fr-FR")
        picker.onLanguageSelected(screen.get(), screen.get().supportFragmentManager)
        // Reads the disclaimer's message and positive-button text as strings. It idles first so
        // that, after recreation, the dialog shown again is the latest one.
        val texts = {
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            listOf(dialog.findViewById<TextView>(android.R.id.message)!!.text, dialog.getButton(DialogInterface.BUTTON_POSITIVE).text).map { it.toString() }
        }
        val shown = texts()
        assertTrue(shown.all { it.isNotEmpty() })
        // Recreation destroys and rebuilds the activity; the dialog shown afterwards must carry
        // the same non-empty texts.
        screen.recreate()
        assertEquals(shown, texts())
    }

    @Test
    fun anUntranslatedLocaleWaitsForTheDisclaimerAndLeavingWithoutSavingDropsTheChoice() {
        picker.initialLocaleState.value = PELocale.fromString("fr-FR")
        // For fr-FR the choice is held until the disclaimer is confirmed, so the changes still
        // count as unsaved.
        picker.onLanguageSelected(activity, activity.supportFragmentManager)
        assertTrue(picker.hasUnsavedChanges())
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("fr-FR", AppCompatDelegate.getApplicationLocales().toLanguageTags())

        var closed: Int? = null
        // Minimal host that records which component id it was asked to close.
        val host = object : IComponentHost {
            override fun setToolBarVisibility(visible: Boolean) {}
            override fun closeComponentFragment(id: Int) { closed = id }
        }
        // A second, different choice that the user then abandons.
        picker.initialLocaleState.value = PELocale.fromString("es-US")
        picker.showUnsavedChangesDialog(activity, activity.supportFragmentManager, host, 7)
        // The negative button leaves without saving: the host is asked to close component 7 and
        // the saved locale stays fr-FR.
        click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(7, closed)
        assertEquals(PELocale.fromString("fr-FR"), PELocaleSettings.getSavedLocale("ORG1"))
        // Only the signed-in organization gets a saved locale; any other organization id has none.
        assertNull(PELocaleSettings.getSavedLocale("OTHER"))
    }
}
