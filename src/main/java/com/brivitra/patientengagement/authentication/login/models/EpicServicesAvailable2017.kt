package com.brivitra.patientengagement.authentication.login.models

/**
 * The 2017 features of the server's feature mask; each value is a single bit.
 */
enum class EpicServicesAvailable2017(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2017>(EpicServicesAvailable2017.entries)
}
