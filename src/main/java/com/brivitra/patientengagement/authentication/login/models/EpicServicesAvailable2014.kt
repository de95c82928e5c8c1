package com.brivitra.patientengagement.authentication.login.models

/**
 * The 2014 features of the server's feature mask; each value is a single bit.
 */
enum class EpicServicesAvailable2014(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2014>(EpicServicesAvailable2014.entries)
}
