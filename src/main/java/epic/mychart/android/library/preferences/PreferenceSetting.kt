/*
 * Links each boolean MyChartPreference key to where its state lives: a stored flag reached through
 * PreferenceUtils, or state held by MyChartManager. The settings screen can then write a toggle
 * and read it back. For six of the ten handled keys, applyValue writes the new value and returns
 * the value read back afterwards, not the one requested. readStoredValue reads from the same place
 * for each key, and both when blocks handle the same ten keys. Any other key writes nothing and
 * reads as false.
 */
package epic.mychart.android.library.preferences

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.healthlinks.GoogleFitJobScheduler
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.FlowsheetSourceUtils
import epic.mychart.android.library.utilities.AccountDeviceProvider
import epic.mychart.android.library.utilities.PreferenceUtils

/**
 * A boolean preference setting.
 *
 * @param key The [MyChartPreference] enum corresponding to this setting
 */
internal class PreferenceSetting @JvmOverloads constructor(key: MyChartPreference,
                                 preferenceOrder: Int,
                                 optionalValue: Int? = null,
                                 isEnabled: Boolean = true,
                                 isVisible: Boolean = true,
                                 isSelfSubmittedAppEnabled: Boolean = true)
    : BasePreference(key, preferenceOrder, optionalValue, isEnabled, isVisible, isSelfSubmittedAppEnabled) {

    /**
     * Applies the provided [newValue] to this setting and returns the resulting value
     */
    fun applyValue(context: Context, newValue: Boolean) : Boolean {
        // Starts as the requested value. The branches that never reassign it (Health Connect, web
        // view cache, app review mode and demo mode) return the request unchanged.
        var outValue = newValue
        when(key){
            MyChartPreference.EnableScreenShots -> {
                // Screenshot state changes only through an Activity. With any other Context
                // nothing is written, so the read below returns the old state. For example,
                // newValue true with an application context while screenshots are off yields
                // false.
                context.takeIf { it is Activity }
                        ?.let { it as Activity? }
                        ?.let {
                            MyChartManager.getMyChartManager().setScreenshotEnabledInternal(it, newValue)
                        }
                // Read back after the write, so a change that did not take effect shows up in the
                // returned value.
                outValue = MyChartManager.getMyChartManager().isScreenshotEnabledInternal
            }
            MyChartPreference.AllowAllLocales -> {
                outValue = PreferenceUtils.setAndGetBoolean(MyChartManager.sPrefKeyAllowAllLocales, newValue)
            }
            MyChartPreference.EnableCustomServer -> {
                MyChartManager.getMyChartManager().setCustomServerEnabled(context, newValue)
                outValue = MyChartManager.getMyChartManager().isCustomServerEnabled
            }
            MyChartPreference.EnableHealthDataDebugSwitch -> {
                outValue = PreferenceUtils.setAndGetBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs, newValue)
            }
            MyChartPreference.EnableHealthConnectSwitch -> {
                // Stop syncing data with Health Connect when the enabled state changes to false
                if (!newValue) {
                    // Turning the switch off clears both account-device flags, so onboarding and
                    // any snooze state start fresh if it is turned back on.
                    AccountDeviceProvider.remove("epic.mychart.android.library.healthlinks#ONBOARDING_COMPLETE")
                    AccountDeviceProvider.remove("epic.mychart.android.library.healthlinks#SNOOZE_DATE")
                    val scheduler = GoogleFitJobScheduler(context)
                    // Unlinking, removing the linked-user key and the toast happen only when
                    // Health Connect is the current external source. If another source is linked,
                    // it is left alone.
                    if (scheduler.getExternalSource() == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
                        scheduler.unlink()
                        PreferenceUtils.remove(FlowsheetSourceUtils.getLinkedUserKey(FlowsheetReadingExternalSource.HEALTH_CONNECT))
                        Toast.makeText(context, R.string.wp_health_data_syncing_stopped_message, Toast.LENGTH_SHORT).show()
                    }
                }
                // The flag is stored whether the switch goes on or off, after any cleanup above.
                PreferenceUtils.setBoolean(MyChartManager.sPrefKeyHealthConnect, newValue)
            }
            MyChartPreference.EnableWebViewCache -> {
                // Persists the flag and also updates the live cache, so the change applies at
                // once.
                PreferenceUtils.setBoolean(MyChartManager.sPrefKeyEnableWebViewCacheKey, newValue)
                WebViewDeepCache.setEnabled(newValue)
            }
            MyChartPreference.EnableSiteWideThemeOverrides -> {
                MyChartManager.setSiteWideThemeOverridesEnabled(newValue)
                outValue = MyChartManager.isSiteWideThemeOverridesEnabled()
            }
            MyChartPreference.AppReviewMode -> {
                // The read-back result is discarded. The broadcast follows the write, so receivers
                // see the new value.
                PreferenceUtils.setAndGetBoolean(MyChartManager.sPrefKeyAppReviewMode, newValue)
                MyChartManager.broadcastAppReviewModeChanged(context)
            }
            MyChartPreference.DemoMode -> {
                PreferenceUtils.setAndGetBoolean(MyChartManager.sPrefKeyDemoMode, newValue)
                MyChartManager.broadcastDemoModeChanged(context)
            }
            MyChartPreference.EnableSearch -> {
                outValue = PreferenceUtils.setAndGetBoolean(MyChartManager.sPrefKeyEnableSearch, newValue)
            }
            else -> {
                // Unhandled keys report false whatever value was requested.
                outValue = false
            }
        }

        return outValue
    }

    /**
     * Reads the current value of this setting
     */
    fun readStoredValue() : Boolean {
        return when(key) {
            MyChartPreference.EnableScreenShots -> {
                MyChartManager.getMyChartManager().isScreenshotEnabledInternal
            }
            MyChartPreference.AllowAllLocales -> {
                PreferenceUtils.getBoolean(MyChartManager.sPrefKeyAllowAllLocales)
            }
            MyChartPreference.EnableCustomServer -> {
                MyChartManager.getMyChartManager().isCustomServerEnabled
            }
            MyChartPreference.EnableHealthDataDebugSwitch -> {
                PreferenceUtils.getBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs)
            }
            MyChartPreference.EnableHealthConnectSwitch -> {
                // A flag that was never written reads as true, so Health Connect counts as on by
                // default. The web view cache below works the same way.
                PreferenceUtils.getBooleanOrDefault(MyChartManager.sPrefKeyHealthConnect, true/*default value*/)
            }
            MyChartPreference.EnableWebViewCache -> {
                PreferenceUtils.getBooleanOrDefault(MyChartManager.sPrefKeyEnableWebViewCacheKey, true /* default value */)
            }
            MyChartPreference.EnableSiteWideThemeOverrides -> {
                MyChartManager.isSiteWideThemeOverridesEnabled()
            }
            MyChartPreference.AppReviewMode -> {
                MyChartManager.isAppReviewModeEnabled()
            }
            MyChartPreference.DemoMode -> {
                MyChartManager.isDemoModeEnabled()
            }
            MyChartPreference.EnableSearch -> {
                PreferenceUtils.getBoolean(MyChartManager.sPrefKeyEnableSearch)
            }
            else -> {
                // Matches the fallback in applyValue for unhandled keys.
                false
            }
        }
    }
}
