package com.brivitra.patientengagement.authentication.login.models

/**
 * The 2012 features of the server's feature mask; each value is a single bit.
 */
enum class EpicServicesAvailable2012(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2012>(EpicServicesAvailable2012.entries)
}
