package com.brivitra.patientengagement.authentication.login.models

/**
 * The 2011 features of the server's feature mask; each value is a single bit.
 */
enum class EpicServicesAvailable2011(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2011>(EpicServicesAvailable2011.entries)
}
