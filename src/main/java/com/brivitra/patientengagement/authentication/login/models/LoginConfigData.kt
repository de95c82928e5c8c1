/*
 * Carries login configuration flags and masked contact details that Gson maps from the JSON keys
 * in each annotation. remoteProxyFollowUpRequired is the only var, so it alone can change after
 * the object is built.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.google.gson.annotations.SerializedName

data class LoginConfigData(
    @SerializedName("AllowTrustedDevices") val allowTrustedDevices: Boolean,
    @SerializedName("CanRedirectToPasswordReset") val canRedirectToPasswordReset: Boolean,
    @SerializedName("MaskedEmail") val maskedEmail: String?,
    @SerializedName("MaskedPhone") val maskedPhone: String?,
    @SerializedName("MaxPasswordResetTriesReached") val maxPasswordResetTriesReached: Boolean,
    @SerializedName("SamlToken") val samlToken: String?,
    @SerializedName("TermsConditions") val termsConditions: String?,
    @SerializedName("TwoFactorAllowedDestinations") val twoFactorAllowedDestinations: String?,
    @SerializedName("RemoteProxyFollowUpRequired") var remoteProxyFollowUpRequired: Boolean,
    @SerializedName("TwoFactorStatus") val twoFactorStatus: TwoFactorAuthenticationStatus
) {
    /**
     * Sets every flag to false, every string to null and the two-factor status to Unknown, and
     * Gson can also call this constructor when it creates instances from JSON.
     */
    constructor() : this(
        allowTrustedDevices = false,
        canRedirectToPasswordReset = false,
        maskedEmail = null,
        maskedPhone = null,
        maxPasswordResetTriesReached = false,
        samlToken = null,
        termsConditions = null,
        twoFactorAllowedDestinations = null,
        remoteProxyFollowUpRequired = false,
        twoFactorStatus = TwoFactorAuthenticationStatus.Unknown
    )
}
