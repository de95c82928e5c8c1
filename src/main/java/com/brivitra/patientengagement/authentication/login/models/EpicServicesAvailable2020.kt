package com.brivitra.patientengagement.authentication.login.models

/**
 * The 2020 features of the server's feature mask; each value is a single bit.
 */
enum class EpicServicesAvailable2020(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2020>(EpicServicesAvailable2020.entries)
}
