package com.brivitra.patientengagement.core.deeplink

/** Marks a screen that can show content of an organization other than the signed-in one. */
interface IRemoteOrganizationSupport {
    /** Whether the screen can be launched in the context of another organization (Happy Together). */
    fun supportsH2GLaunchContext(): Boolean
}
