/*
 * Sets the H4 ramp defaults (17f, SemiBold, dark grey) and resolves its text color when asked
 * rather than at construction.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Color
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.override.SiteWideThemeOverrideActivity

/**
 * A concrete implementation of a font styles for H4.
 */
class H4TextStyle: TextStyle() {
    init {
        fontRamp = FontRamp.H4
        fontSize = 17f
        fontWeight = FontWeight.SemiBold
        // If the hex string fails to parse, the default falls back to black.
        fontColor = "#363636".hexToColor() ?: Color.BLACK
    }

    override val themeStyleName: String
        get() = "FontH4"

    override fun fontColor(forceUseStyleColor: Boolean): Int {
        // Either flag skips organization branding and returns the color stored on this style.
        if (SiteWideThemeOverrideActivity.isUsingOverrideThemeSettings || forceUseStyleColor) return super.fontColor(forceUseStyleColor)

        // Falls back to the stored color only when no organization theme exists; otherwise that
        // theme's header text color is returned.
        val theme = ContextProvider.getThemeForCurrentOrganization() ?: return super.fontColor(forceUseStyleColor)
        return theme.getBrandedColor(getApplicationApi()?.getAppContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR)
    }
}
