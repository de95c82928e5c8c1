package com.brivitra.patientengagement.core.session

import android.os.Parcel

/**
 * A user of an organization: whom web-service calls are made for.
 */
open class UserContext(organization: IPEOrganization?, val user: IPEUser?) :
    OrganizationContext(organization, listOfNotNull(user)) {

    protected constructor(parcel: Parcel) : this(
        parcel.readValue(loader) as IPEOrganization?,
        parcel.readValue(loader) as IPEUser?
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(organization)
        dest.writeValue(user)
    }

    /** The people of this context: the user and, when it is another record, the user's own patient. */
    val personList: List<IPEPerson>
        get() = listOfNotNull(user, user?.patient?.takeIf { it.identifier != user.identifier })

    /**
     * @return true when other is the same user of the same organization.
     */
    fun isSameUser(other: UserContext?): Boolean =
        other != null && organization?.identifier == other.organization?.identifier &&
            user?.identifier == other.user?.identifier

    companion object {
        @JvmField
        val CREATOR = creator { UserContext(it) }
    }
}
