package com.brivitra.patientengagement.core.compose.localization

/**
 * String ids of the core composables, resolved by [Localization.compose].
 */
object CoreComposeSR {
    object id {
        const val core_compose_logout = 0
        const val core_compose_switch_organizations = 1
    }
}
