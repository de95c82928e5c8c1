package com.brivitra.patientengagement.authentication.login.models

/**
 * The 2018 features of the server's feature mask; each value is a single bit.
 */
enum class EpicServicesAvailable2018(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2018>(EpicServicesAvailable2018.entries)
}
