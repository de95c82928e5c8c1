package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Color

/**
 * A concrete implementation of a font styles for Subtle.
 */
class SubtleTextStyle : TextStyle() {
    init {
        fontRamp = FontRamp.Subtle
        fontSize = 14f
        fontWeight = FontWeight.Regular
        fontColor = "#6b6b6b".hexToColor() ?: Color.GRAY
    }

    override val themeStyleName: String
        get() = "FontSubtle"
}
