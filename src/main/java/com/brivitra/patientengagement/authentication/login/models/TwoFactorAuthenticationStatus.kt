package com.brivitra.patientengagement.authentication.login.models

import com.google.gson.annotations.SerializedName

/** Where the user stands with two-factor authentication at login. */
enum class TwoFactorAuthenticationStatus {
    @SerializedName("0")
    Unknown,

    @SerializedName("1")
    NotRequired,

    @SerializedName("2")
    Required
}
