package com.brivitra.patientengagement.authentication.login.models

/**
 * The 2016 features of the server's feature mask; each value is a single bit.
 */
enum class EpicServicesAvailable2016(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2016>(EpicServicesAvailable2016.entries)
}
