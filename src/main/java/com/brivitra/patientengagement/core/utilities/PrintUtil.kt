package com.brivitra.patientengagement.core.utilities

object PrintUtil {
    /** Whether the print onboarding has been shown in this run of the app. */
    private var printOnboardingSeen = false

    @JvmStatic
    fun setPrintOnboardingSeen() {
        printOnboardingSeen = true
    }
}
