package com.brivitra.patientengagement.core.session.theme.styles

import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings

/**
 * An object responsible for providing theme styles for text and cards.
 */
object StyleProvider {
    /**
     * Retrieves all text styles by applying theme settings to the default styles defined in [FontRamp].
     *
     * @param themeSettings The [ThemeSettings] object containing theme-specific styles.
     * @param colorProvider The [IBrandedColorProvider] for handling branded color overrides in styles.
     * @return A list of [ITextStyle] corresponding to each [FontRamp] value, with applied theme styles.
     */
    fun getAllTextStyles(themeSettings: ThemeSettings, colorProvider : IBrandedColorProvider?): List<ITextStyle> {

        val textStyles = mutableListOf<ITextStyle>()
        // Entries are visited in declaration order, so the returned list runs from Display to
        // Link. A default style that is not a TextStyle is skipped and left out of the list.
        FontRamp.entries.forEach { fontRamp ->
            fontRamp.getDefaultStyle(colorProvider).let {
                (it as? TextStyle)?.let { textStyle ->
                    val style = themeSettings.getStyle(textStyle.themeStyleName)
                    // The theme style is looked up by the style's own name, such as "FontH1". A
                    // new default instance is built on every call, so themed values never leak
                    // between calls.
                    textStyle.applyThemeStyle(style)
                    textStyles.add(textStyle)
                }
            }
        }

        return textStyles
    }

    /**
     * Retrieves the regular card style by applying theme settings to the default regular card style.
     *
     * @param themeSettings The [ThemeSettings] object containing theme-specific styles.
     * @return The [ICardStyle] object with applied theme settings.
     */
    fun getCardStyle(themeSettings: ThemeSettings) : ICardStyle {
        // A fresh instance is built on each call, and the theme's values are applied over its
        // defaults. When the settings hold no style for this name, the defaults are returned
        // unchanged.
        val style = RegularCardStyle()
        val themeStyle = themeSettings.getStyle(style.themeStyleName)
        style.applyThemeStyle(themeStyle)
        return style
    }

    /**
     * Retrieves the interactive card style by applying theme settings to the default interactive card style.
     *
     * @param themeSettings The [ThemeSettings] object containing theme-specific styles.
     * @return The [ICardStyle] object with applied theme settings.
     */
    fun getInteractiveCardStyle(themeSettings: ThemeSettings) : ICardStyle {
        val style = InteractiveCardStyle()
        val themeStyle = themeSettings.getStyle(style.themeStyleName)
        style.applyThemeStyle(themeStyle)
        return style
    }
}
