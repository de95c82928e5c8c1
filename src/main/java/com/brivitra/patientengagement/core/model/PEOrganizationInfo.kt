package com.brivitra.patientengagement.core.model

import android.os.Parcel
import android.os.Parcelable

/** The organization a web view targets; a new one names no other, so the current organization is meant. */
class PEOrganizationInfo() : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {}

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PEOrganizationInfo> {
            override fun createFromParcel(source: Parcel) = PEOrganizationInfo()
            override fun newArray(size: Int) = arrayOfNulls<PEOrganizationInfo>(size)
        }
    }
}
