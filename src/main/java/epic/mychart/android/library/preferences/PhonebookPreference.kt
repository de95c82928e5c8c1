/*
 * Reads, writes and lists the choices for the internal phonebook setting, which is stored as a
 * string under MyChartManager.sPrefKeyPhoneBook; for any other key every method returns an empty
 * string or an empty list. getOptions offers the org servers as pairs, and getValue reads back the
 * stored string, falling back to the first server.
 */
package epic.mychart.android.library.preferences

import android.content.Context
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.utilities.PreferenceUtils

class PhonebookPreference @JvmOverloads constructor(
    key: MyChartPreference,
    order: Int,
    optionalValue: Int? = null,
    defaultEnabled: Boolean = true,
    epicSubmittedEnabled: Boolean = true,
    selfSubmittedEnabled: Boolean = true,
) : BasePreference(key, order, optionalValue, defaultEnabled,  epicSubmittedEnabled, selfSubmittedEnabled) {

    /**
     * Stores the value, broadcasts the phonebook change, then returns the value read back from
     * storage rather than the input; the non-null assertion throws if storage gives back null.
     */
    fun applyUpdate(context: Context, updateValue: String): String {
        return when (key) {
            MyChartPreference.InternalPhonebook -> {
                PreferenceUtils.putString(MyChartManager.sPrefKeyPhoneBook, updateValue)
                MyChartManager.getMyChartManager().broadcastInternalPhonebookChanged(context)
                PreferenceUtils.getString(MyChartManager.sPrefKeyPhoneBook)!!
            }
            else -> ""
        }
    }

    fun getValue(): String {
        return when (key) {
            MyChartPreference.InternalPhonebook -> {
                val internalPhonebookPreferenceValue = PreferenceUtils.getString(MyChartManager.sPrefKeyPhoneBook)!!
                // A blank stored value falls back to the first org server. An empty org server
                // list throws here.
                if (internalPhonebookPreferenceValue.isBlank()) {
                    MyChartPreferenceSettings.getOrgServers().first().value
                } else {
                    internalPhonebookPreferenceValue
                }
            }
            else -> ""
        }
    }

    fun getOptions(): List<Pair<String, String>> {
        return when (key) {
            // A server with displayName A and value B becomes the pair (A, B), display name first
            // and value second.
            MyChartPreference.InternalPhonebook -> MyChartPreferenceSettings.getOrgServers().map { Pair(it.displayName, it.value) }
            else -> emptyList()
        }
    }
}
