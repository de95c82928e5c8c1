package epic.mychart.android.library.springboard

import android.content.Context
import androidx.annotation.StringRes
import epic.mychart.android.library.R
import epic.mychart.android.library.general.WPUser

/** The SDK's features: the name each is shown under, and the security point that the server enables it with. */
enum class BaseFeatureType(@StringRes private val nameResId: Int, private val securityPoint: String) {
    EVISIT(R.string.wp_feature_evisit, "evisit"),
    HEALTH_LINKS(R.string.wp_feature_health_links, "healthlinks");

    fun getName(context: Context): String = context.getString(nameResId)

    /** Whether the server enabled the feature for the active person. */
    fun isFeatureEnabled(): Boolean = WPUser.getActivePersonOrNull()?.hasSecurityPoint(securityPoint) ?: false
}
