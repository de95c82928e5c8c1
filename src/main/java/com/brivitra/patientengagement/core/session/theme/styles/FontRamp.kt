package com.brivitra.patientengagement.core.session.theme.styles

import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider

/**
 * Predefined text styles representing levels of text emphasis.
 */
enum class FontRamp(val attrValue: Int) {

    Display(0),
    H1(1),
    H2(2),
    H3(3),
    H4(4),
    Body(5),
    Subtle(6),
    Link(7)
    ;

    /**
     * Returns the default [ITextStyle] instance for the current [FontRamp] value.
     *
     * @param colorProvider The provider for branded colors, used for [LinkTextStyle].
     * @return The appropriate [ITextStyle] instance.
     */
    fun getDefaultStyle(colorProvider: IBrandedColorProvider?): ITextStyle = when(this) {
        Display -> DisplayTextStyle()
        H1 -> H1TextStyle()
        H2 -> H2TextStyle()
        H3 -> H3TextStyle()
        H4 -> H4TextStyle()
        Body -> BodyTextStyle()
        Subtle -> SubtleTextStyle()
        // Link is the only ramp that reads the color provider; the other ramps ignore it.
        Link -> LinkTextStyle(colorProvider)
    }

    /**
     * Unmatched attribute values fall back to Body, so 9 or -1 give Body. Changing an entry's
     * attrValue changes which stored values map to it.
     */
    companion object {
        /**
         * Returns the font ramp that corresponds to the provided attribute value.
         *
         * @param attrValue The attribute value corresponding to the desired [FontRamp].
         * @return The corresponding [FontRamp], or [Body] if no match is found.
         */
        fun getFontRamp(attrValue: Int) : FontRamp =
            entries.firstOrNull { it.attrValue == attrValue } ?: Body
    }
}
