/*
 * Holds theme asset fields that Gson fills from JSON by their SerializedName keys; each is
 * nullable, so a key absent from the JSON leaves its field null.
 */
package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Model class to represent theme asset aspects
 */
class ThemeAssets : Serializable {
    @SerializedName("WebsiteUrl")
    var websiteUrl: String? = null
    @SerializedName("HeaderBackgroundImage")
    var headerBackgroundImage: String? = null
    @SerializedName("BaseImageDirectory")
    var baseImageDirectory: String? = null
    @SerializedName("HasAcordexLicense")
    var hasAcordexLicense: Boolean? = null
}
