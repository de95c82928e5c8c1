package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.google.gson.annotations.SerializedName

/** The server's answer to a login: its status and, on success, the signed-in user. */
class AuthenticateResponse {
    @SerializedName("LoginStatus") var loginStatus: LoginStatus = LoginStatus.LoginServerError
    @SerializedName("User") var user: MyChartUser? = null
}
