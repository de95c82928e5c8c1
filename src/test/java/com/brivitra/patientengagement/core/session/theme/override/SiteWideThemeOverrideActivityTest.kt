/*
 * Runs SiteWideThemeOverrideActivity with overrides enabled and cleared, edits one attribute
 * field, and checks that new cards and the card style pick up the value. Pressing the single
 * CoreButton applies its preset and finishes the activity. After that, new cards and the H1 text
 * style show the preset's radius and font size. setUp clears any stored overrides and enables
 * them, and tearDown disables them again.
 */
package com.brivitra.patientengagement.core.session.theme.override

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.session.theme.styles.StyleProvider
import com.brivitra.patientengagement.core.ui.MyChartCardView
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import epic.mychart.android.library.customobjects.MyChartManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SiteWideThemeOverrideActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<SiteWideThemeOverrideActivity>()

    /**
     * Flattens the view tree depth-first, parent before children, so the index of an EditText
     * follows the layout order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    @Before
    fun setUp() {
        getApplicationApi()!!.setSiteWideThemeOverrides(null)
        MyChartManager.setSiteWideThemeOverridesEnabled(true)
    }

    @After
    fun tearDown() = MyChartManager.setSiteWideThemeOverridesEnabled(false)

    @Test
    fun anEditedAttributeIsWhatCardsUseAndUglySweaterAppliesItsPreset() {
        val root = compose.activity.window.decorView
        compose.runOnIdle {
            // The CardView section comes first: BorderRadius, FillColor, BorderColor, DropShadowColor.
            views(root).filterIsInstance<EditText>()[1].setText("#123456")
        }
        compose.runOnIdle {
            val card = MyChartCardView(compose.activity)
            // "#123456" is read as fully opaque, hence 0xFF123456 as the default card background
            // colour.
            assertEquals(0xFF123456.toInt(), card.cardBackgroundColor.defaultColor)
            assertEquals(0xFF123456.toInt(), StyleProvider.getCardStyle(SiteWideThemeOverrideActivity.overrideThemeSettings).fillColor())
            // single() fails if the screen shows no CoreButton or more than one.
            views(root).filterIsInstance<CoreButton>().single().performClick()
            assertTrue(compose.activity.isFinishing)
        }
        assertEquals(50f, MyChartCardView(compose.activity).radius)
        assertEquals(13.5f, MyChartTextView.getTextStyle(FontRamp.H1).fontSize())
    }
}
