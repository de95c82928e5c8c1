package com.brivitra.patientengagement.onboarding.ui

import com.brivitra.patientengagement.core.component.util.getApplicationApi

object OnboardingEulaUtil {
    /**
     * True when the app ships a EULA page (the `branding_EULA` assets) that the user must accept.
     */
    val eulaAcceptanceRequired: Boolean
        get() = getApplicationApi()?.getAppContext()?.assets?.list("")?.any { it.startsWith("branding_EULA") } == true
}
