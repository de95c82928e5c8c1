package com.brivitra.patientengagement.core.utilities.color

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ColorUtilLegacyTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun contrastingTextColorIsWhiteOnlyOnDarkBackgrounds() {
        assertEquals(Color.BLACK, ColorUtilLegacy.getContrastingTextColor(context, Color.YELLOW))
        assertEquals(Color.WHITE, ColorUtilLegacy.getContrastingTextColor(context, 0xFF000080.toInt()))
        // #777777 is nearly even: black contrasts 4.7:1, white 4.5:1
        assertTrue(ColorUtilLegacy.isContrastingTextColorDark(context, 0xFF777777.toInt()))
        assertFalse(ColorUtilLegacy.isContrastingTextColorDark(context, 0xFF666666.toInt()))
        // A faint black over white still reads as a light background
        assertEquals(Color.BLACK, ColorUtilLegacy.getContrastingTextColor(context, 0x20000000))
    }

    @Test
    fun parsesRGBAStringsWithAlphaLast() {
        assertEquals(0x80112233.toInt(), ColorUtilLegacy.parseRGBAString("#11223380"))
        assertEquals(0xFF112233.toInt(), ColorUtilLegacy.parseRGBAString("112233"))
        assertEquals(0x80112233.toInt(), ColorUtilLegacy.parseRGBAString("rgba(17, 34, 51, 0.5)"))
        assertNull(ColorUtilLegacy.parseRGBAString("#12345"))
        assertNull(ColorUtilLegacy.parseRGBAString("red"))
        assertNull(ColorUtilLegacy.parseRGBAString(null))
    }

    @Test
    fun transparencyAndTintRules() {
        assertEquals(0xFFBF003F.toInt(), ColorUtilLegacy.applyTransparency(Color.RED, Color.BLUE, 25f))
        assertEquals(Color.RED, ColorUtilLegacy.applyTransparency(Color.RED, Color.BLUE, 0f))
        assertEquals(Color.BLUE, ColorUtilLegacy.applyTransparency(Color.RED, Color.BLUE, 100f))

        val tinted = ColorUtilLegacy.getTintedColor(0x80FF0000.toInt(), 1f, 0.5f)
        assertEquals(0x80, Color.alpha(tinted))
        assertTrue(Color.red(tinted) in 127..128 && Color.green(tinted) == 0)
        // Brightening past full value stops at full value, keeping the hue
        assertEquals(0xFF55AAFF.toInt(), ColorUtilLegacy.lighten(0xFF204060.toInt(), 10f))
    }
}
