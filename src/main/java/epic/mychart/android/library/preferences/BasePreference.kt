/*
 * Holds a preference's key, order and optional value; isEnabled is worked out on each read, taking
 * the self-submitted flag first, then the Epic-submitted flag, otherwise the default.
 */
package epic.mychart.android.library.preferences

import epic.mychart.android.library.customobjects.MyChartManager

abstract class BasePreference(
    val key: MyChartPreference,
    val order: Int,
    val optionalValue: Int?,
    private val defaultEnabled: Boolean,
    private val epicSubmittedEnabled: Boolean,
    private val selfSubmittedEnabled: Boolean,
) {

    val isEnabled: Boolean
        get() = when {
            MyChartManager.isSelfSubmittedApp() -> selfSubmittedEnabled
            MyChartManager.isEpicSubmittedApp() -> epicSubmittedEnabled
            else -> defaultEnabled
        }
}
