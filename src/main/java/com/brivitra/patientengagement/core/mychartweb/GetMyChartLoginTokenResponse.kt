package com.brivitra.patientengagement.core.mychartweb

import com.google.gson.annotations.SerializedName

/** The answer of GetMyChartLoginToken: the login-token URL, and the data to post to it for an SSO login. */
class GetMyChartLoginTokenResponse {
    @SerializedName("RedirectURL") var redirectURL: String? = null
    @SerializedName("IsSSOPost") var isSSOPost: Boolean = false
    @SerializedName("UriEncodedSsoPostData") var uriEncodedSsoPostData: String = ""
}
