package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Model class for one named theme color (a hex code)
 */
class ThemeColor : Serializable {
    @SerializedName("Key")
    var key: String = ""
    @SerializedName("Value")
    var value: String? = null
}
