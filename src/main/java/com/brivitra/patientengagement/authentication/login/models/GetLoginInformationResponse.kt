/*
 * Holds the login information reply that Gson fills from the JSON keys in each annotation, and any
 * property stays null when its key is absent. hasThemeData tells whether getThemeSettings has any
 * theme to search.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings
import com.google.gson.annotations.SerializedName

class GetLoginInformationResponse {
    @SerializedName("Banner")
    val banner: Banner? = null

    @SerializedName("ThemeSettings")
    val themeSettings: List<ThemeSettings>? = null

    @SerializedName("Methods")
    val methods: List<LoginMethod>? = null

    @SerializedName("Features")
    val features: List<LoginFeature>? = null

    @SerializedName("SupportFeatures")
    val supportFeatures: List<LoginFeature>? = null

    /**
     * Treats a null list and an empty list alike.
     */
    fun hasThemeData(): Boolean = themeSettings.orEmpty().isNotEmpty()

    /**
     * Returns the theme matching [themeName] (case-insensitive), falling back to the default theme.
     */
    fun getThemeSettings(themeName: String = DEFAULT_THEME_NAME): ThemeSettings? {
        // For example, asking for Dark when only Default exists returns Default, and null comes
        // back if neither name matches or the list is null.
        return themeSettings?.find { it.name.equals(themeName, ignoreCase = true) }
            ?: themeSettings?.find { it.name.equals(DEFAULT_THEME_NAME, ignoreCase = true) }
    }

    companion object {
        private const val DEFAULT_THEME_NAME = "default"
    }
}
