/*
 * Resolves a branded color to an Android color int from the theme's color list, using the
 * component API to map the branded color to candidate web CSS keys.
 */
package com.brivitra.patientengagement.core.session.theme.models

import android.graphics.Color
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider
import java.io.Serializable

class ThemeColorProvider(themeSettings: ThemeSettings) : IBrandedColorProvider, Serializable {

    private val colors = themeSettings.colors

    override fun getBrandedColor(color: IPETheme.BrandedColor): Int? {
        if (colors == null) {
            return null
        }
        val componentAPI = ComponentAPIProvider.get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java) ?: return null
        val colorKeys = componentAPI.getWebCSSColorKeys(color) ?: return null
        // Keys are tried in order and the first one with a value in colors wins. Null comes back
        // if none match, or if no API or no keys are available.
        for (key in colorKeys) {
            val hexCode = colors.getValue(key!!) ?: continue
            return Color.parseColor(hexCode)
        }
        return null
    }
}
