package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName

/** The server's answer to removing restricted-access tokens: how many it removed. */
class RemoveRestrictedAccessTokensResponse {
    @SerializedName("RemovedCount")
    val removedCount: Int = 0
}
