/*
 * Sets the Display ramp defaults (26f, SemiBold, black) and picks its text color each time
 * fontColor is asked for.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Color
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.override.SiteWideThemeOverrideActivity

/**
 * A concrete implementation of a font styles for Display.
 */
class DisplayTextStyle : TextStyle() {
    init {
        fontRamp = FontRamp.Display
        fontSize = 26f
        fontWeight = FontWeight.SemiBold
        fontColor = "#000000".hexToColor() ?: Color.BLACK
    }

    override val themeStyleName: String
        get() = "FontDisplay"

    override fun fontColor(forceUseStyleColor: Boolean): Int {
        // Forcing, or an active site-wide override, returns the color stored on this style: black
        // unless a theme style changed it.
        if (SiteWideThemeOverrideActivity.isUsingOverrideThemeSettings || forceUseStyleColor) return super.fontColor(forceUseStyleColor)

        // With no organization theme the stored color is used; otherwise the organization's header
        // text color wins.
        val theme = ContextProvider.getThemeForCurrentOrganization() ?: return super.fontColor(forceUseStyleColor)
        return theme.getBrandedColor(getApplicationApi()?.getAppContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR)
    }
}
