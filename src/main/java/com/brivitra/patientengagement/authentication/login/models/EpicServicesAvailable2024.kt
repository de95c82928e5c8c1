package com.brivitra.patientengagement.authentication.login.models

/**
 * The 2024 features of the server's feature mask; each value is a single bit.
 */
enum class EpicServicesAvailable2024(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2024>(EpicServicesAvailable2024.entries)
}
