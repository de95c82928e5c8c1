/*
 * Routes web-view events for the Track My Health page. On app foreground it reloads the page only
 * when it is the connection-details page. Health Connect onboarding deep links go to a
 * launch-for-result with request code 9791, which TrackMyHealthWebViewFragment.onActivityResult
 * checks for. Each page start asks the fragment to begin health-links sync when that feature is
 * enabled, and the companion builds the device-platform and Health Connect query parameters.
 */
package epic.mychart.android.library.trackmyhealth

import android.content.Context

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.utilities.guard

import epic.mychart.android.library.general.DeepLinkDestination
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.healthlinks.GoogleFitJobScheduler
import epic.mychart.android.library.healthlinks.HealthConnectUtils
import epic.mychart.android.library.springboard.BaseFeatureType

internal class TrackMyHealthFragmentManager: MyChartWebViewFragmentManager() {

    /**
     * Only the app-foregrounded action is subscribed, so onBroadcastReceived only needs to handle
     * that one action.
     */
    override fun getBroadcastActionsToReceive(): List<String> {
        return listOf("com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED")
    }

    override fun onBroadcastReceived(webViewFragment: MyChartWebViewFragment, action: String?) {
        if (guard(action == "com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED") != null) {
            return
        }

        // Reload the connection details page when the app returns to the foreground.
        val path = webViewFragment.currentUrl?.path ?: return
        // The match is a case-insensitive substring test on the URL path, so any path containing
        // this segment reloads, and other pages keep their state.
        if (path.contains("app/track-my-health/connection-details", true)) {
            webViewFragment.reload()
        }
    }

    override fun onEpicHttpRequest(
        webViewFragment: MyChartWebViewFragment,
        deepLink: IDeepLink,
        orgInfo: PEOrganizationInfo?
    ) {
        val context = webViewFragment.context ?: return
        // A safe cast, so a deep link of any other type compares as null and falls through to the
        // default handling.
        val epicHttpDeepLink = deepLink as? DeepLinkDestination
        if (epicHttpDeepLink?.feature == DeepLinkFeatureIdentifier.HEALTH_CONNECT_ONBOARDING.featureString) {
            // The request code must equal the one TrackMyHealthWebViewFragment.onActivityResult
            // tests. A result of RESULT_OK switches to Health Connect onboarding, and any other
            // result shows the disconnect dialog.
            DeepLinkManager.launchForResult(context, deepLink as DeepLinkDestination, 9791, webViewFragment)
        } else {
            super.onEpicHttpRequest(webViewFragment, deepLink, orgInfo)
        }
    }

    override fun onPageStarted(webViewFragment: MyChartWebViewFragment, url: String) {
        super.onPageStarted(webViewFragment, url)
        if (BaseFeatureType.HEALTH_LINKS.isFeatureEnabled()) {
            // The safe cast skips web view fragments of other types that share this manager.
            // Repeated page starts cost little, because startHealthLinksSync returns at once after
            // the first successful load.
            val tmhWebViewFragment = webViewFragment as? TrackMyHealthWebViewFragment
            tmhWebViewFragment?.startHealthLinksSync()
        }
    }

    companion object {
        @JvmStatic
        fun getCustomParameters(context: Context): MutableList<Parameter> {
            return mutableListOf(
                Parameter("devicePlatform", HealthConnectUtils.getExternalSource(context, GoogleFitJobScheduler(context)).value.toString()),
                Parameter("healthConnectAvailable", HealthConnectUtils.isHealthConnectEnabled(context).toString())
            )
        }
    }
}
