/*
 * Narrows a patient context to one encounter, which is parcelled after the values its parents
 * write and compared by identifier.
 */
package com.brivitra.patientengagement.core.session

import android.os.Parcel

/**
 * A hospital encounter of an open patient record.
 */
open class EncounterContext(
    organization: IPEOrganization?, user: IPEUser?, patient: IPEPatient?, val encounter: IPEEncounter?
) : PatientContext(organization, user, patient) {

    /**
     * Reads values in the order they were written: organization, user and patient from the parent
     * chain, then the encounter.
     */
    protected constructor(parcel: Parcel) : this(
        parcel.readValue(loader) as IPEOrganization?,
        parcel.readValue(loader) as IPEUser?,
        parcel.readValue(loader) as IPEPatient?,
        parcel.readValue(loader) as IPEEncounter?
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeValue(encounter)
    }

    /**
     * Two null encounters count as the same.
     */
    fun isSameEncounter(other: EncounterContext?): Boolean =
        isSamePatient(other) && encounter?.identifier == other?.encounter?.identifier

    companion object {
        @JvmField
        val CREATOR = creator { EncounterContext(it) }
    }
}
