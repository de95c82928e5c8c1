/*
 * Robolectric tests that run the action rows of the app preferences on a plain activity. Each
 * action goes through perform. perform builds an ActionPreference for the key, runs it, and idles
 * the main looper. Dialogs, fragments, toasts and started activities then exist before the
 * assertions look for them.
 */
package epic.mychart.android.library.preferences

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.patientengagement.core.session.theme.override.SiteWideThemeOverrideActivity
import com.brivitra.patientengagement.core.utilities.tooltips.ToolTipSelectorFragment
import epic.mychart.android.library.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** The app preferences' action rows: About, tool tips, clearing the WebView cache, the site-wide theme editor. */
@RunWith(RobolectricTestRunner::class)
class ActionPreferenceTest {
    private lateinit var activity: AppCompatActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    private fun perform(key: MyChartPreference) {
        // Every key gets the About title, so only the key decides which action runs.
        ActionPreference(key, R.string.wp_menu_about).performAction(activity)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aboutShowsTheVersionAndYearAndItsPrivacyButtonOpensTheInAppBrowser() {
        perform(MyChartPreference.About)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The message must contain 1.0 and the current calendar year. The message itself is passed
        // as the failure text.
        assertTrue(message, message.contains("1.0") && message.contains(Calendar.getInstance().get(Calendar.YEAR).toString()))
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The privacy link is started as a VIEW intent. Only the start of the URL is compared,
        // because a query string follows it.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.startsWith("https://www.example.com/privacy?"))
    }

    @Test
    fun theOtherActionsShowTheToolTipsClearTheCacheAndOpenTheThemeEditor() {
        perform(MyChartPreference.ToolTips)
        // The tool tips fragment is added to the activity under the tag "tool tips".
        assertTrue(activity.supportFragmentManager.findFragmentByTag("tool tips") is ToolTipSelectorFragment)
        perform(MyChartPreference.ClearWebViewCache)
        assertEquals("Cleared WebView Cache", ShadowToast.getTextOfLatestToast())
        perform(MyChartPreference.OpenSiteWideThemeEditor)
        // The theme editor is started as an explicit intent naming SiteWideThemeOverrideActivity.
        assertEquals(SiteWideThemeOverrideActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
