/*
 * Builds a login screen theme as a map from each branded color to an ARGB int, which Gson
 * serializes under ThemeColors and which is also Serializable. The phonebook-entry constructor
 * starts from the application's default theme and then replaces the header, tint, bar and neutral
 * button colors with the entry's login colors. The theme constructor copies every color from the
 * given theme or from the default. getBrandedColor reads the map first, then the default theme,
 * then white.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import android.graphics.Color
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.utilities.color.ColorUtil
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.HashMap

class LoginTheme : IPETheme, Serializable {
    @SerializedName(value = "ThemeColors")
    private var colorMap: HashMap<IPETheme.BrandedColor, Int> = HashMap()

    constructor()

    private fun createColorMap(context: Context?, theme: IPETheme?): HashMap<IPETheme.BrandedColor, Int> {
        val map = HashMap<IPETheme.BrandedColor, Int>()
        if (theme == null) {
            return map
        }

        IPETheme.BrandedColor.values().forEach { color ->
            map[color] = theme.getBrandedColor(context, color)
        }

        return map
    }

    private fun getDefaultTheme(): IPETheme? {
        val applicationComponentAPI = ComponentAPIProvider.get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
        return applicationComponentAPI?.getDefaultTheme()
    }

    /**
     * Keeps the RGB channels and sets alpha to 68 of 255, so for example opaque 0xFF336699 becomes
     * 0x44336699.
     */
    private fun getFadedColor(color: Int): Int {
        return Color.argb(
            FADED_COLOR_ALPHA_VALUE,
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }

    /**
     * Tries the map, then the default theme, then Color.WHITE, so a color that is absent from the
     * map and has no default theme comes out white.
     */
    override fun getBrandedColor(context: Context?, color: IPETheme.BrandedColor): Int {
        return colorMap[color] ?: getDefaultTheme()?.getBrandedColor(context, color) ?: Color.WHITE
    }

    override fun getBackgroundImageUrl(): Void? = null

    override fun shouldTurnOffToDoTheme(context: Context?): Boolean = false

    constructor(context: Context, phonebookEntry: IPEPhonebookEntry) {
        colorMap = createColorMap(context, getDefaultTheme())

        val backgroundColor = phonebookEntry.getLoginBackgroundColor(context)
        colorMap[IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR] = getFadedColor(backgroundColor)

        // Only tint with the background color when it is dark enough for white text
        val contrastingTextColor = ColorUtil.getContrastingTextColor(context, backgroundColor)
        if (contrastingTextColor == Color.WHITE) {
            colorMap[IPETheme.BrandedColor.TINT_COLOR] = backgroundColor
        }
        // The bar, status bar and neutral button colors come straight from the phonebook entry and
        // replace the default theme's values.
        colorMap[IPETheme.BrandedColor.BAR_TINT_COLOR] = phonebookEntry.getLoginActionBarColor(context)
        colorMap[IPETheme.BrandedColor.BAR_BUTTON_COLOR] = phonebookEntry.getLoginActionBarButtonColor(context)
        colorMap[IPETheme.BrandedColor.BAR_TEXT_COLOR] = phonebookEntry.getLoginActionBarTextColor(context)
        colorMap[IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR] = phonebookEntry.getLoginStatusBarColor(context)
        colorMap[IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR] = phonebookEntry.getNeutralButtonColor(context)
        colorMap[IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR] = phonebookEntry.getNeutralButtonTextColor(context)
    }

    /**
     * Falls back to the application default theme when theme is null, and if that is also
     * unavailable the map stays empty.
     */
    constructor(context: Context, theme: IPETheme?) {
        val defaultTheme = theme ?: getDefaultTheme()
        colorMap = createColorMap(context, defaultTheme)
    }

    companion object {
        private const val FADED_COLOR_ALPHA_VALUE = 68
    }
}
