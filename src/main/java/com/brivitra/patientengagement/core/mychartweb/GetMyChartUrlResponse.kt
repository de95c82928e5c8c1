package com.brivitra.patientengagement.core.mychartweb

import com.google.gson.annotations.SerializedName

/** The answer of GetMyChartUrl: the direct URL of the asked web mode, and the hosts its pages may go to. */
class GetMyChartUrlResponse {
    @SerializedName("RedirectURL") var redirectURL: String? = null
    @SerializedName("AllowedHosts") var allowedHosts: List<String>? = null
}
