package com.brivitra.patientengagement.authentication.login.models

/**
 * The 2015 features of the server's feature mask; each value is a single bit.
 */
enum class EpicServicesAvailable2015(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2015>(EpicServicesAvailable2015.entries)
}
