package com.brivitra.patientengagement.core.session

import android.os.Parcel

/**
 * A patient record that a user has open.
 */
open class PatientContext(organization: IPEOrganization?, user: IPEUser?, val patient: IPEPatient?) :
    UserContext(organization, user) {

    protected constructor(parcel: Parcel) : this(
        parcel.readValue(loader) as IPEOrganization?,
        parcel.readValue(loader) as IPEUser?,
        parcel.readValue(loader) as IPEPatient?
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeValue(patient)
    }

    /** Whether the user has this patient's record open as a proxy, not as the user's own record. */
    val isPatientProxy: Boolean
        get() = patient != null && patient.identifier != user?.patient?.identifier

    fun isSamePatient(other: PatientContext?): Boolean =
        isSameUser(other) && patient?.identifier == other?.patient?.identifier

    companion object {
        @JvmField
        val CREATOR = creator { PatientContext(it) }
    }
}
