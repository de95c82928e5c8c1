package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Model class used to represent theme color aspects
 */
class ThemeColors : Serializable {
    @SerializedName("Colors") var colors: List<ThemeColor>? = null

    /**
     * Retrieves the value for the given key if it exists
     */
    fun getValue(key: String): String? {
        return colors?.firstOrNull { it.key == key }?.value
    }
}
