package com.brivitra.patientengagement.core.mychartweb

import com.google.gson.annotations.SerializedName

/** The answer of GetMyChartUrl: the direct URL of the asked web mode. */
class GetMyChartUrlResponse {
    @SerializedName("RedirectURL") var redirectURL: String? = null
}
