package com.brivitra.patientengagement.core.session

/**
 * Holds the session: the organization signed in to and its users. Asking for a user's context
 * signs that user in to the organization; a new organization replaces the previous one.
 */
class ContextProvider private constructor() {
    @Volatile
    var context: OrganizationContext? = null
        private set

    /** Null when no user (or organization) is signed in. */
    @Synchronized
    fun getContext(organization: IPEOrganization?, user: IPEUser?): UserContext? {
        if (organization == null || user == null) return null
        val current = context
        val users = if (current?.organization?.identifier == organization.identifier) current.users.orEmpty() else emptyList()
        if (users.none { it.identifier == user.identifier }) {
            context = OrganizationContext(organization, users + user)
        }
        return UserContext(organization, user)
    }

    fun getContext(organization: IPEOrganization?, user: IPEUser?, patient: IPEPatient?): PatientContext? {
        getContext(organization, user) ?: return null
        return PatientContext(organization, user, patient)
    }

    /** Ends the session. */
    fun clearContext() {
        context = null
    }

    companion object {
        private val instance = ContextProvider()

        @JvmStatic
        fun get(): ContextProvider = instance

        @JvmStatic
        fun getThemeForCurrentOrganization(): IPETheme? = instance.context?.organization?.theme
    }
}
