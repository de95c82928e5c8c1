/*
 * Applies and reads back two free-text settings: the custom server address held on MyChartManager,
 * and the custom locale stored in preferences under a fixed key. applyUpdate writes the new value,
 * triggers whatever broadcast or locale switch the change needs, then returns getValue, so callers
 * see the stored result rather than the raw input.
 */
package epic.mychart.android.library.preferences

import android.content.Context
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.prelogin.WebServer.CustomServerType
import epic.mychart.android.library.utilities.LocaleUtil
import epic.mychart.android.library.utilities.PreferenceUtils
import com.brivitra.patientengagement.core.locales.PELocale

class ServerPreference @JvmOverloads constructor(
    key: MyChartPreference,
    order: Int,
    optionalValue: Int? = null,
    defaultEnabled: Boolean = true,
    epicSubmittedEnabled: Boolean = true,
    selfSubmittedEnabled: Boolean = true,
) : BasePreference(key, order, optionalValue, defaultEnabled, epicSubmittedEnabled, selfSubmittedEnabled) {

    fun applyUpdate(context: Context, updateValue: String): String {
        when (key) {
            MyChartPreference.CustomServerAddress -> {
                val manager = MyChartManager.getMyChartManager()

                val oldUrl = manager.customServerUrlValue
                manager.customServerUrlValue = updateValue

                // The new URL is already saved at this point, so when custom servers are off, or
                // the URL differs only in letter case, the method returns early without a
                // broadcast.
                if (!manager.isCustomServerEnabled) return manager.customServerUrlValue!!
                if (updateValue.equals(oldUrl, ignoreCase = true)) return manager.customServerUrlValue!!

                val oldType = WebServer.getCustomServerType(oldUrl)
                val newType = WebServer.getCustomServerType(updateValue)

                // Same type broadcasts only when both are phonebook; a switch into or out of the
                // phonebook type broadcasts a phonebook change; any other switch reports the
                // custom server status, true only when the new type is CUSTOM_SERVER_WEBSERVER.
                if (oldType == newType) {
                    if (oldType == CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
                        manager.broadcastInternalPhonebookChanged(context)
                    }
                } else if (oldType == CustomServerType.CUSTOM_SERVER_PHONEBOOK || newType == CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
                    manager.broadcastInternalPhonebookChanged(context)
                } else {
                    val custom = newType == CustomServerType.CUSTOM_SERVER_WEBSERVER
                    manager.broadcastCustomServerStatusChanged(context, custom)
                }
            }

            MyChartPreference.CustomLocale -> {
                PreferenceUtils.putString("wp_key_preferences_custom_locale", updateValue)
                // The raw input, zz-epic included, is what gets stored and later returned; only
                // the locale that is applied is swapped to mn-MN.
                val localeValue = if (updateValue.equals("zz-epic", ignoreCase = true)) {
                    "mn-MN"
                } else {
                    updateValue
                }
                val locale = PELocale.fromString(localeValue)
                LocaleUtil.currentLocaleOverride = locale
                LocaleUtil.handleLocaleSwitch(context)
            }

            else -> {}
        }
        return getValue()
    }

    fun getValue(): String {
        return when (key) {
            MyChartPreference.CustomServerAddress -> {
                MyChartManager.getMyChartManager().customServerUrlValue!!
            }
            MyChartPreference.CustomLocale -> {
                PreferenceUtils.getString("wp_key_preferences_custom_locale")!!
            }
            else -> ""
        }
    }
}
