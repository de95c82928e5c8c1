/*
 * Sets the H3 ramp defaults (19f, Regular, black) and resolves its text color when asked rather
 * than at construction.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Color
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.override.SiteWideThemeOverrideActivity

/**
 * A concrete implementation of a font styles for H3.
 */
class H3TextStyle: TextStyle() {
    init {
        fontRamp = FontRamp.H3
        fontSize = 19f
        fontWeight = FontWeight.Regular
        fontColor = "#000000".hexToColor() ?: Color.BLACK
    }

    override val themeStyleName: String
        get() = "FontH3"

    override fun fontColor(forceUseStyleColor: Boolean): Int {
        // Either flag skips organization branding and returns the color stored on this style.
        if (SiteWideThemeOverrideActivity.isUsingOverrideThemeSettings || forceUseStyleColor) return super.fontColor(forceUseStyleColor)

        // Falls back to the stored color only when no organization theme exists; otherwise that
        // theme's header text color is returned.
        val theme = ContextProvider.getThemeForCurrentOrganization() ?: return super.fontColor(forceUseStyleColor)
        return theme.getBrandedColor(getApplicationApi()?.getAppContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR)
    }
}
