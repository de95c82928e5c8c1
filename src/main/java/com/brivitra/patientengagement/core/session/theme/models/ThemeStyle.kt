package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Model class to represent theme style aspects
 */
class ThemeStyle : Serializable {
    @SerializedName("Name")
    var name: String = ""
    @SerializedName("Attributes")
    var attributes: List<ThemeStyleAttribute> = listOf()

    /**
     * Retrieves the value for the given key if it exists
     */
    fun getAttributeValue(key: String): String? {
        return attributes.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
    }
}
