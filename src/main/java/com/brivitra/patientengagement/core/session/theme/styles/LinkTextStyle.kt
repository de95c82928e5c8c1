/*
 * Sets the Link ramp defaults (17f, Regular) with a color taken from the branded link color when
 * available. At call time, the current organization's link color can replace it.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Color
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider
import com.brivitra.patientengagement.core.session.theme.override.SiteWideThemeOverrideActivity

/**
 * A concrete implementation of a font styles for Link.
 */
class LinkTextStyle(colorProvider: IBrandedColorProvider?) : TextStyle() {
    init {
        fontRamp = FontRamp.Link
        fontSize = 17f
        fontWeight = FontWeight.Regular

        // This local shadows the fontColor property, which is why the assignment below goes
        // through this.fontColor.
        var fontColor : Int? = colorProvider?.getBrandedColor(IPETheme.BrandedColor.LINK_COLOR)
        // A null provider, or one with no link color, falls back to the fixed hex default.
        if (fontColor == null) {
            fontColor = "#246fb5".hexToColor()
        }

        // Black is used only if the hex default also fails to parse.
        this.fontColor = fontColor ?: Color.BLACK
    }

    override val themeStyleName: String
        get() = "FontLink"

    override fun fontColor(forceUseStyleColor: Boolean): Int {
        // Either flag returns the stored color, which may already be the branded link color chosen
        // in init.
        if (SiteWideThemeOverrideActivity.isUsingOverrideThemeSettings || forceUseStyleColor) return super.fontColor(forceUseStyleColor)

        // Without an organization theme the stored color is used; otherwise that theme's link
        // color is returned, not the header color the other ramps use.
        val theme = ContextProvider.getThemeForCurrentOrganization() ?: return super.fontColor(forceUseStyleColor)
        return theme.getBrandedColor(getApplicationApi()?.getAppContext(), IPETheme.BrandedColor.LINK_COLOR)
    }
}
