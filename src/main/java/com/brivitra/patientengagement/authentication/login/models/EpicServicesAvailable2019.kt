package com.brivitra.patientengagement.authentication.login.models

/**
 * The 2019 features of the server's feature mask; each value is a single bit.
 */
enum class EpicServicesAvailable2019(override val value: Long) : IFeatureBit {
    PushNotificationDeepLink(1L),
    ;

    companion object : FeatureBit<EpicServicesAvailable2019>(EpicServicesAvailable2019.entries)
}
