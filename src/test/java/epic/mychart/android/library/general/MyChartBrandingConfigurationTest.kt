/*
 * Checks how branded colours are derived by converting them to HUSL and comparing hue, saturation
 * and lightness within tolerances, not exact RGB values. A configuration with no primary colour
 * gives the default tint #246fb5. Setting a primary colour derives the tint, bar, status bar and
 * person text colours from it. A configuration built with server CSS returns the CSS brand colour
 * even after a primary colour is set.
 */
package epic.mychart.android.library.general

import android.content.Context
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor
import com.brivitra.patientengagement.core.utilities.color.ColorConverter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Branded colours: server CSS, then colours derived in HUSL from the primary colour, then defaults. */
@RunWith(RobolectricTestRunner::class)
class MyChartBrandingConfigurationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun husl(color: Int) = ColorConverter.convertColorToHUSLColor(color)

    @Test
    fun primaryColourRulesInHuslAndServerCssFirst() {
        val red = husl(Color.RED)
        // Pins the converter first: pure red is about hue 12.18, saturation 100 and lightness
        // 53.24, so the later comparisons rest on a known conversion.
        assertEquals(12.177, red.hue, 0.01)
        assertEquals(100.0, red.saturation, 0.01)
        assertEquals(53.237, red.lightness, 0.01)

        val config = MyChartBrandingConfiguration()
        assertEquals(Color.parseColor("#246fb5"), config.getBrandedColor(context, BrandedColor.TINT_COLOR))

        val primary = husl(Color.parseColor("#9ccfee"))
        config.setPrimaryColor(Color.parseColor("#9ccfee"))
        val tint = husl(config.getBrandedColor(context, BrandedColor.TINT_COLOR))
        assertEquals(primary.hue, tint.hue, 1.5)
        // The tint keeps the primary's hue but has saturation of at least 75. A primary at
        // saturation 40 would give about 75, and one at 90 would keep 90.
        assertEquals(maxOf(primary.saturation, 75.0), tint.saturation, 1.0)
        assertEquals(60.0, tint.lightness, 0.5)
        val bar = husl(config.getBrandedColor(context, BrandedColor.BAR_TINT_COLOR))
        assertEquals(76.0, bar.lightness, 0.5)
        // The status bar is 15 lightness points darker than the bar, so about 61 when the bar is
        // at 76.
        assertEquals(bar.lightness - 15, husl(config.getBrandedColor(context, BrandedColor.STATUS_BAR_TINT_COLOR)).lightness, 0.5)

        val person = husl(config.getPersonColor(context, 1))
        val personText = husl(config.getBrandedColor(context, BrandedColor.PERSON_TEXT_COLOR_1))
        assertEquals(person.hue, personText.hue, 1.5)
        // Person text keeps the person colour's hue but is darkened below about 35.5, while the
        // person colour stays above 35.
        assertTrue(person.lightness > 35 && personText.lightness < 35.5)
        // There is no person colour at index 8, and the configuration returns 0 for it.
        assertEquals(0, config.getPersonColor(context, 8))

        val served = MyChartBrandingConfiguration("https://127.0.0.1/", "Site",
            MyChartBrandingConfiguration.BrandingPaths("Site"), ":root { --WPColor-BrandPrimary: #336699; }")
        served.setPrimaryColor(Color.parseColor("#9ccfee"))
        // The CSS variable --WPColor-BrandPrimary, #336699, wins over the primary colour set
        // afterwards.
        assertEquals(Color.parseColor("#336699"), served.getBrandedColor(context, BrandedColor.TINT_COLOR))
    }
}
