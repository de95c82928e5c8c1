package epic.mychart.android.library.preferences

import androidx.annotation.StringRes

/**
 * A titled group of preferences on the preferences screen.
 */
class PreferenceSection(@StringRes val title: Int, val preferences: List<BasePreference>)
