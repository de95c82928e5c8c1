package com.brivitra.patientengagement.authentication.login.models

/**
 * The 2021 features of the server's feature mask; each value is a single bit.
 */
enum class EpicServicesAvailable2021(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2021>(EpicServicesAvailable2021.entries)
}
