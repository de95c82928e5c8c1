package com.brivitra.patientengagement.authentication.login.models

import com.google.gson.annotations.SerializedName

/** The patients whose records the user may access, with their features. */
class GetPatientAccessesResponse {
    @SerializedName("Patients") var patients: List<MyChartPatient> = emptyList()
}
