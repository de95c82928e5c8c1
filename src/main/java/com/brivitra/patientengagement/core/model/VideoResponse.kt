package com.brivitra.patientengagement.core.model

import com.google.gson.annotations.SerializedName

/**
 * The answer of the Video web services: the link to the named video, and whether the call was done.
 */
class VideoResponse {
    @SerializedName("VideoLink") var videoLink: String? = null
    @SerializedName("Success") var isSuccess: Boolean = false
}
