/*
 * Lists services as distinct power-of-two Long bits, with a FeatureBit companion built over all
 * entries.
 */
package com.brivitra.patientengagement.authentication.login.models

enum class EpicServicesAvailable2025(override val value: Long) : IFeatureBit {
    MYCHART_EPIC_FUN_FACTS(1L),
    MYCHART_PREVIEW_FEATURES(8L),
    ORGAN_DONOR(8192L),
    ;

    companion object : FeatureBit<EpicServicesAvailable2025>(EpicServicesAvailable2025.entries)
}
