/*
 * A named theme read by Gson, holding its colors, assets and styles.
 */
package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Model class for one named theme: its colors, assets and styles
 */
class ThemeSettings : Serializable {
    @SerializedName("Name")
    var name: String? = null
    @SerializedName("Colors")
    var colors: ThemeColors? = null
    @SerializedName("Assets")
    var assets: ThemeAssets? = null
    @SerializedName("Styles")
    var styles: List<ThemeStyle> = listOf()

    fun getStyle(name: String): ThemeStyle? {
        // Matching ignores case and returns the first hit, so with duplicate names the earlier
        // entry wins; the result is null when nothing matches.
        return styles.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
