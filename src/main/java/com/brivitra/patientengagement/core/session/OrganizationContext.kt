/*
 * Base of the parcelable session contexts. Each class writes its values with writeValue and reads
 * them back in the same order using this class's class loader. The creator helper builds each
 * subclass's CREATOR from its parcel constructor.
 */
package com.brivitra.patientengagement.core.session

import android.os.Parcel
import android.os.Parcelable

/**
 * An organization and the users signed in to it. Its parts travel in a parcel as Parcelable or
 * Serializable values.
 */
open class OrganizationContext(val organization: IPEOrganization?, val users: List<IPEUser>?) : Parcelable {

    protected constructor(parcel: Parcel) : this(
        parcel.readValue(loader) as IPEOrganization?,
        @Suppress("UNCHECKED_CAST") (parcel.readValue(loader) as List<IPEUser>?)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(organization)
        dest.writeValue(users)
    }

    override fun describeContents(): Int = 0

    companion object {
        internal val loader: ClassLoader? = OrganizationContext::class.java.classLoader

        @JvmField
        val CREATOR = creator { OrganizationContext(it) }

        /**
         * reified T lets arrayOfNulls build an array of the actual subclass type, which newArray
         * must return.
         */
        internal inline fun <reified T> creator(crossinline make: (Parcel) -> T): Parcelable.Creator<T> = object : Parcelable.Creator<T> {
            override fun createFromParcel(source: Parcel): T = make(source)

            override fun newArray(size: Int): Array<T?> = arrayOfNulls<T>(size)
        }
    }
}
