/*
 * Holds a mutable text style made of a ramp, a size, a weight and an ARGB color, which start as
 * body, 17, regular and opaque black, and returns each through the ITextStyle getters.
 * applyThemeStyle lets a ThemeStyle overwrite these values one attribute at a time. The same three
 * keys, "FontSize", "FontWeight" and "FontColor", are used by getAttributeValue to read values out
 * and by applyThemeStyle to read them in.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import com.brivitra.patientengagement.core.session.theme.models.ThemeStyle
import java.io.Serializable

/**
 * Base text style, which can be configured from a [ThemeStyle].
 */
open class TextStyle : ITextStyle, Serializable {
    internal var fontRamp = FontRamp.Body
    internal var fontSize = 17.0f
    internal var fontWeight = FontWeight.Regular
    internal var fontColor = 0xff000000.toInt()
    override val themeStyleName: String
        get() = "FontDisplay"

    override fun fontSize(): Float {
        return fontSize
    }

    override fun fontWeight(): FontWeight {
        return fontWeight
    }

    override fun fontColor(forceUseStyleColor: Boolean): Int {
        return fontColor
    }

    override fun fontRamp(): FontRamp {
        return fontRamp
    }

    override val attributeNames: List<String>
        get() = listOf("FontSize", "FontWeight", "FontColor")

    /**
     * An unknown key gives an empty string, not null.
     */
    override fun getAttributeValue(key: String): String? {
        return when (key) {
            "FontSize" -> fontSize.toString()
            "FontWeight" -> fontWeight.value
            "FontColor" -> fontColor.toHexString()
            else -> ""
        }
    }

    fun applyThemeStyle(style: ThemeStyle?) {
        style ?: return
        // A missing or non-numeric size leaves the current size unchanged.
        style.getAttributeValue("FontSize")?.toFloatOrNull()?.let { sanitizedFontSize ->
            fontSize = sanitizedFontSize
        }

        // A weight string that matches no FontWeight value falls back to Regular rather than
        // keeping the current weight.
        style.getAttributeValue("FontWeight")?.let { sanitizedFontWeight ->
            fontWeight = FontWeight.entries.find { it.value == sanitizedFontWeight }
                ?: FontWeight.Regular
        }

        // A color that hexToColor cannot parse keeps the previous color.
        style.getAttributeValue("FontColor")?.let { sanitizedFontColor ->
            fontColor = sanitizedFontColor.hexToColor() ?: fontColor
        }
    }
}
