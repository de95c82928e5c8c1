package com.brivitra.patientengagement.authentication.login.models

/**
 * The 2022 features of the server's feature mask; each value is a single bit.
 */
enum class EpicServicesAvailable2022(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2022>(EpicServicesAvailable2022.entries)
}
