package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName

/** The server's new restricted-access token, with the user it logs in as. */
class GetRestrictedAccessTokenResponse {
    @SerializedName("Token")
    val token: String? = null

    @SerializedName("UserId")
    val userId: String? = null
}
