package com.brivitra.patientengagement.authentication.login.models

import com.google.gson.annotations.SerializedName

/** The organization's notice on its login card: its text, whether it warns, and the deep link that tells more. */
class Banner {
    @SerializedName("Text")
    val text: String? = null

    @SerializedName("IsWarning")
    val isWarning: Boolean = false

    @SerializedName("MoreInfoUri")
    val moreInfoUri: String? = null
}
