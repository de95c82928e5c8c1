/*
 * Supplies fixed theme values so Compose previews render without a live session theme. Each
 * branded color is a hard-coded literal, there is no background image, and shouldTurnOffToDoTheme
 * always answers false. Neither Context parameter is read, so previews may pass null.
 */
package com.brivitra.patientengagement.core.compose

import android.content.Context

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import com.brivitra.patientengagement.core.session.IPETheme

/**
 * Default implementation of `IPETheme` for use in preview functions.
 */
object PreviewTheme : IPETheme {
    /**
     * The when has no else branch and covers BrandedColor entry by entry. Adding an enum entry
     * therefore fails compilation here until that entry gets its own branch.
     */
    override fun getBrandedColor(context: Context?, color: IPETheme.BrandedColor): Int {
        // This local shadows the parameter. Several keys deliberately share the same literal.
        val color = when (color) {
            IPETheme.BrandedColor.PERSON_COLOR_1 -> 0xFF258CDB
            IPETheme.BrandedColor.PERSON_COLOR_2 -> 0xFF2C9B39
            IPETheme.BrandedColor.PERSON_COLOR_3 -> 0xFFD057C6
            IPETheme.BrandedColor.PERSON_COLOR_4 -> 0xFFA46FD9
            IPETheme.BrandedColor.PERSON_COLOR_5 -> 0xFF009793
            IPETheme.BrandedColor.PERSON_COLOR_6 -> 0xFFAB8030
            IPETheme.BrandedColor.PERSON_COLOR_7 -> 0xFFD76720
            IPETheme.BrandedColor.UNKNOWN -> 0xFF000000
            IPETheme.BrandedColor.BACKGROUND_COLOR -> 0xFFEDF3F9
            IPETheme.BrandedColor.BAR_BUTTON_COLOR -> 0xFFFFFFFF
            IPETheme.BrandedColor.BAR_TINT_COLOR -> 0xFF246FB5
            IPETheme.BrandedColor.BAR_TEXT_COLOR -> 0xFFFFFFFF
            IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR -> 0xFF246FB5
            IPETheme.BrandedColor.LEGACY_HEADER_BACKGROUND_COLOR -> 0xFF246FB5
            IPETheme.BrandedColor.HEADER_TEXT_COLOR -> 0xFFFFFFFF
            IPETheme.BrandedColor.INCONCLUSIVE_BUTTON_COLOR -> 0xFFA67CDE
            IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR -> 0xFFE0F1FF
            IPETheme.BrandedColor.LINK_COLOR -> 0xFF00A1DB
            IPETheme.BrandedColor.LOGIN_BUTTON_COLOR -> 0xFF09AA71
            IPETheme.BrandedColor.LOGIN_BUTTON_TEXT_COLOR -> 0xFFFFFFFF
            IPETheme.BrandedColor.NEGATIVE_BACKGROUND_COLOR -> 0xFFFFE8E8
            IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR -> 0xFFD75E56
            IPETheme.BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR -> 0xFFFFFFFF
            IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR -> 0xFFD80000
            IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR -> 0xFF0091EA
            IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR -> 0xFFFFFFFF
            IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR -> 0xFFCCFFD8
            IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR -> 0xFF09AA71
            IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR -> 0xFFFFFFFF
            IPETheme.BrandedColor.POSITIVE_TEXT_COLOR -> 0xFF0F784A
            IPETheme.BrandedColor.SIGNUP_BUTTON_COLOR -> 0xFFEEEEEE
            IPETheme.BrandedColor.SIGNUP_BUTTON_TEXT_COLOR -> 0xFF000000
            IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR -> 0xFF246FB5
            IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR -> 0xFF246FB5
            IPETheme.BrandedColor.TINT_COLOR -> 0xFF246FB5
            IPETheme.BrandedColor.UNREAD_INDICATOR_COLOR -> 0xFF246FB5
            IPETheme.BrandedColor.UNREAD_INDICATOR_DOT_COLOR -> 0xFF41A0FF
            IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR -> 0xFFFFFFD0
            IPETheme.BrandedColor.POSITIVE_SEMANTIC_COLOR -> 0xFF09AA71
            IPETheme.BrandedColor.NEGATIVE_SEMANTIC_COLOR -> 0xFFD75E56
            IPETheme.BrandedColor.PERSON_TEXT_COLOR_1,
            IPETheme.BrandedColor.PERSON_TEXT_COLOR_2,
            IPETheme.BrandedColor.PERSON_TEXT_COLOR_3,
            IPETheme.BrandedColor.PERSON_TEXT_COLOR_4,
            IPETheme.BrandedColor.PERSON_TEXT_COLOR_5,
            IPETheme.BrandedColor.PERSON_TEXT_COLOR_6,
            IPETheme.BrandedColor.PERSON_TEXT_COLOR_7 -> TODO()
        }
        // These literals exceed Int.MAX_VALUE, so Kotlin types them as Long. Color(Long) reads
        // each one as ARGB, and toArgb returns the packed Int that this method must return.
        return Color(color).toArgb()
    }

    /**
     * Because the return type is Nothing?, null is the only value this override can produce.
     * Callers get no background image in previews.
     */
    override fun getBackgroundImageUrl(): Nothing? {
        return null
    }

    override fun shouldTurnOffToDoTheme(context: Context?): Boolean {
        return false
    }

}
