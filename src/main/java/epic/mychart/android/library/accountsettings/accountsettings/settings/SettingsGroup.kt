/*
 * Groups settings rows under a section id. The group exposes, as Compose state, whether at least
 * one of its rows is available, for example a row list with enabled values [false, true] gives
 * true. An optional onChanged callback and the selected text segments are kept for callers.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel

open class SettingsGroup(
    val sectionId: Int,
    val settings: List<BaseSettingsItem>,
    var selectedItems: List<MyChartTextSegment>? = null,
    val onChanged: ((viewModel: AccountSettingsViewModel, view: AccountSettingsView) -> Unit)? = null
) {
    private fun hasAnyEnabled() = settings.any { item -> item.enabledState.value }
    /**
     * Computed once, on first read. Later changes to the rows' enabledState do not show up here
     * until refreshAnyEnabled runs. An empty settings list gives false.
     */
    val anyEnabledState: MutableState<Boolean> by lazy { mutableStateOf(hasAnyEnabled()) }

    /**
     * Run this after the rows' updateEnabledState, or it reads stale values.
     */
    open fun refreshAnyEnabled(context: Context) {
        anyEnabledState.value = hasAnyEnabled()
    }

}
