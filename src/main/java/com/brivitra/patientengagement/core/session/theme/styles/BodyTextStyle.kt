package com.brivitra.patientengagement.core.session.theme.styles

/**
 * A concrete implementation of a font styles for Body: the base style's defaults.
 */
class BodyTextStyle : TextStyle() {
    override val themeStyleName: String
        get() = "FontBody"
}
