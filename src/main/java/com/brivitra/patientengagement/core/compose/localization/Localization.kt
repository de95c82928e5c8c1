/*
 * Resolves CoreComposeSR ids to Android string resources for the core composables.
 */
package com.brivitra.patientengagement.core.compose.localization

import androidx.annotation.StringRes
import com.brivitra.patientengagement.core.R

/**
 * Maps the core composables' string ids to string resources.
 */
object Localization {
    object compose {
        @StringRes
        fun getCoreComposeSR(id: Int): Int = when (id) {
            // Only logout has its own case; any other id, including an unknown one, gets the
            // switch-organizations string.
            CoreComposeSR.id.core_compose_logout -> R.string.wp_core_compose_logout
            else -> R.string.wp_core_compose_switch_organizations
        }
    }
}
