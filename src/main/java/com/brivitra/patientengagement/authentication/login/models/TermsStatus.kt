/*
 * Lists the terms-display states, each tied to an integer code used in JSON and by getEnum.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.google.gson.annotations.SerializedName

enum class TermsStatus(val value: Int) {
    @SerializedName("0")
    DoNotShow(0),

    @SerializedName("1")
    NewTerms(1),

    @SerializedName("2")
    UpdatedTerms(2),

    @SerializedName("3")
    ProxyDisclaimerOnly(3)
    ;

    companion object {
        /**
         * Unknown integers, such as 9, give NewTerms.
         */
        fun getEnum(value: Int): TermsStatus {
            return entries.find {it.value == value} ?: NewTerms
        }
    }
}
