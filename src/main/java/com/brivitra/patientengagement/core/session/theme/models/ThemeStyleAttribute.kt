package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Model class for one attribute of a theme style
 */
class ThemeStyleAttribute : Serializable {
    @SerializedName("Key")
    var key: String = ""
    @SerializedName("Value")
    var value: String? = null
}
