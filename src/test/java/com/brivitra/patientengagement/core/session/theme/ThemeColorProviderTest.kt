/*
 * Builds ThemeSettings with a single colour entry and checks two things: ThemeColorProvider parses
 * that entry to an int for the branded colour read from its key, and it returns null for branded
 * colours that have no entry.
 */
package com.brivitra.patientengagement.core.session.theme

import android.graphics.Color
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor
import com.brivitra.patientengagement.core.session.theme.models.ThemeColor
import com.brivitra.patientengagement.core.session.theme.models.ThemeColorProvider
import com.brivitra.patientengagement.core.session.theme.models.ThemeColors
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A theme's colours are found under the organization's web CSS key of each branded colour. */
@RunWith(RobolectricTestRunner::class)
class ThemeColorProviderTest {
    @Test
    fun brandedColorIsTheThemeColourUnderItsCssKey() {
        val settings = ThemeSettings().apply {
            colors = ThemeColors().apply {
                // This is the only key present, and TINT_COLOR reads it, so the test shows that
                // TINT_COLOR uses "WPColor-BrandPrimary".
                colors = listOf(ThemeColor().apply { key = "WPColor-BrandPrimary"; value = "#336699" })
            }
        }
        val provider = ThemeColorProvider(settings)

        assertEquals(Color.parseColor("#336699"), provider.getBrandedColor(BrandedColor.TINT_COLOR))
        // Colours whose keys are absent give null rather than any default.
        assertNull(provider.getBrandedColor(BrandedColor.LINK_COLOR))
        assertNull(provider.getBrandedColor(BrandedColor.BAR_BUTTON_COLOR))
    }
}
