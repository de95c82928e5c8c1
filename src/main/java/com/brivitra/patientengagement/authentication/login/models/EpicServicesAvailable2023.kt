package com.brivitra.patientengagement.authentication.login.models

/**
 * The 2023 features of the server's feature mask; each value is a single bit.
 */
enum class EpicServicesAvailable2023(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2023>(EpicServicesAvailable2023.entries)
}
