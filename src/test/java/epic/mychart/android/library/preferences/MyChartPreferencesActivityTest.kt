/*
 * Compose UI test of the preferences screen, launched through the intent that the reference API
 * returns. The empty compose rule attaches to whatever activity the scenario starts, so each
 * open().use block drives its own screen and then closes it. The test flips the demo mode switch
 * and checks the stored flag. It then reopens the screen to see that the switch is still on.
 */
package epic.mychart.android.library.preferences

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.brivitra.patientengagement.core.component.util.getRefApi
import epic.mychart.android.library.customobjects.MyChartManager
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app preferences screen, opened the way the SDK opens it. */
@RunWith(RobolectricTestRunner::class)
class MyChartPreferencesActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Matches the toggleable demo mode node rather than just its label, so the click reaches the
     * switch.
     */
    private val demoMode = hasText("Demo mode") and isToggleable()

    private fun open() = ActivityScenario.launch<MyChartPreferencesActivity>(getRefApi()!!.getAppPreferencesIntent(RuntimeEnvironment.getApplication()))

    @Test
    fun theScreenShowsItsSectionsAndASwitchKeepsItsValueWhenItOpensAgain() {
        open().use {
            // Scrolling to a heading fails when no such node exists, so this checks that all three
            // sections are present.
            listOf("General", "Testing", "App mode").forEach { compose.onNode(hasScrollAction()).performScrollToNode(hasText(it)) }
            compose.onNode(hasScrollAction()).performScrollToNode(demoMode)
            compose.onNode(demoMode).performClick()
        }
        // Checked after the screen has closed, so the value comes from storage and not from the
        // UI.
        assertTrue(MyChartManager.isDemoModeEnabled())
        open().use {
            compose.onNode(hasScrollAction()).performScrollToNode(demoMode)
            compose.onNode(demoMode).assertIsOn()
        }
    }
}
