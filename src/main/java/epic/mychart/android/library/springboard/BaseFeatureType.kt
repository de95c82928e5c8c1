package epic.mychart.android.library.springboard

import epic.mychart.android.library.general.WPUser

/** The SDK's features, by the security point that the server enables them with. */
enum class BaseFeatureType(private val securityPoint: String) {
    HEALTH_LINKS("healthlinks");

    /** Whether the server enabled the feature for the active person. */
    fun isFeatureEnabled(): Boolean = WPUser.getActivePersonOrNull()?.hasSecurityPoint(securityPoint) ?: false
}
