package com.brivitra.patientengagement.core.session.theme

import com.brivitra.patientengagement.core.session.IPETheme

/**
 * Gives the color a theme sets for a [IPETheme.BrandedColor], or null when it sets none.
 */
interface IBrandedColorProvider {
    fun getBrandedColor(color: IPETheme.BrandedColor): Int?
}
