/*
 * Maps each branded color to a fixed ARGB value. The seven person colors come from a table, the
 * brand surfaces share one blue, and the button and semantic groups share grey, green or red. Any
 * color not listed, such as the text colors, falls to opaque white. There is no background image,
 * and the to-do theme stays on.
 */
package com.brivitra.patientengagement.core.session

import android.content.Context
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor

/**
 * The theme used when no organization supplies one: a blue brand on light backgrounds.
 */
object DefaultPETheme : IPETheme {
    /**
     * Holds one entry per PERSON_COLOR_n, in the same order.
     */
    private val personColors = intArrayOf(
        0xFF258CDB.toInt(), 0xFF2C9B39.toInt(), 0xFFD057C6.toInt(), 0xFFA46FD9.toInt(),
        0xFF009793.toInt(), 0xFFAB8030.toInt(), 0xFFD76720.toInt()
    )

    override fun getBrandedColor(context: Context?, color: BrandedColor): Int = when (color) {
        // The index is the offset from PERSON_COLOR_1, so it depends on the seven person colors
        // being declared one after another. For example, PERSON_COLOR_3 gives index 2, the third
        // entry in the table.
        BrandedColor.PERSON_COLOR_1, BrandedColor.PERSON_COLOR_2, BrandedColor.PERSON_COLOR_3, BrandedColor.PERSON_COLOR_4,
        BrandedColor.PERSON_COLOR_5, BrandedColor.PERSON_COLOR_6, BrandedColor.PERSON_COLOR_7 ->
            personColors[color.ordinal - BrandedColor.PERSON_COLOR_1.ordinal]
        BrandedColor.BACKGROUND_COLOR -> 0xFFEDF3F9.toInt()
        BrandedColor.BAR_TINT_COLOR, BrandedColor.STATUS_BAR_TINT_COLOR, BrandedColor.HEADER_BACKGROUND_COLOR,
        BrandedColor.LEGACY_HEADER_BACKGROUND_COLOR, BrandedColor.TINT_COLOR, BrandedColor.LINK_COLOR,
        BrandedColor.LOGIN_BUTTON_COLOR, BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR, BrandedColor.UNREAD_INDICATOR_COLOR,
        BrandedColor.UNREAD_INDICATOR_DOT_COLOR -> 0xFF0E5E9E.toInt()
        BrandedColor.SIGNUP_BUTTON_COLOR, BrandedColor.NEUTRAL_BUTTON_COLOR, BrandedColor.INCONCLUSIVE_BUTTON_COLOR -> 0xFF6B6B6B.toInt()
        BrandedColor.POSITIVE_BUTTON_COLOR, BrandedColor.POSITIVE_TEXT_COLOR, BrandedColor.POSITIVE_SEMANTIC_COLOR -> 0xFF237A2F.toInt()
        BrandedColor.NEGATIVE_BUTTON_COLOR, BrandedColor.NEGATIVE_TEXT_COLOR, BrandedColor.NEGATIVE_SEMANTIC_COLOR -> 0xFFB3261E.toInt()
        BrandedColor.POSITIVE_BACKGROUND_COLOR -> 0xFFE3F4E5.toInt()
        BrandedColor.NEGATIVE_BACKGROUND_COLOR -> 0xFFFBE4E3.toInt()
        BrandedColor.WARNING_BACKGROUND_COLOR -> 0xFFFFF4D6.toInt()
        BrandedColor.INFORMATIONAL_BACKGROUND_COLOR -> 0xFFE2EEF9.toInt()
        BrandedColor.UNKNOWN -> 0xFF000000.toInt()
        // Text and buttons drawn on the brand colours above.
        else -> 0xFFFFFFFF.toInt()
    }

    override fun getBackgroundImageUrl(): Any? = null

    override fun shouldTurnOffToDoTheme(context: Context?): Boolean = false
}
