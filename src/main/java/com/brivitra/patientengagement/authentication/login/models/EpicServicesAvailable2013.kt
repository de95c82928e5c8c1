package com.brivitra.patientengagement.authentication.login.models

/**
 * The 2013 features of the server's feature mask; each value is a single bit.
 */
enum class EpicServicesAvailable2013(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2013>(EpicServicesAvailable2013.entries)
}
