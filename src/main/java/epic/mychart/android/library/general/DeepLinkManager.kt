package epic.mychart.android.library.general

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import epic.mychart.android.library.api.interfaces.IWPPerson

/** Builds deep links, checks a person's access to them, and makes the intents that open them. */
object DeepLinkManager {
    @JvmStatic
    fun buildDeepLinkUrl(scheme: String, feature: DeepLinkFeatureIdentifier, params: Map<String, String>?): String {
        val builder = Uri.parse(scheme + feature.featureString).buildUpon()
        params?.forEach { (name, value) -> builder.appendQueryParameter(name, value) }
        return builder.build().toString()
    }

    /** A feature opens only for a person whose features the server enabled it in. */
    @JvmStatic
    fun getAccessResult(destination: DeepLinkDestination, person: IWPPerson): AccessResult =
        if (destination.feature.isNotEmpty() && WPUser.hasSecurityPointForPerson(destination.feature, person)) AccessResult.ACCESS_ALLOWED
        else AccessResult.FEATURE_SETTING_DISABLED

    /** Opens the deep link's screen, given by its URL (as [launchDeepLink]). */
    @JvmStatic
    fun openDeepLink(context: Context, url: String) = launchDeepLink(context, DeepLinkDestination(url))

    /** The intent that hands the deep link to the app's own handler, or null without a feature. */
    @JvmStatic
    fun makeIntent(context: Context, destination: DeepLinkDestination): Intent? =
        if (destination.feature.isEmpty()) null
        else Intent(Intent.ACTION_VIEW, Uri.parse(destination.url)).setPackage(context.packageName)

    /** The deep link to the feature, with the parameters in its query. */
    @JvmStatic
    fun createDeepLink(scheme: String, feature: DeepLinkFeatureIdentifier, params: Map<String, String>?): DeepLinkDestination =
        DeepLinkDestination(buildDeepLinkUrl(scheme, feature, params))

    /** Opens the deep link's screen. */
    @JvmStatic
    fun launchDeepLink(context: Context, destination: DeepLinkDestination) {
        makeIntent(context, destination)?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /** Opens the deep link's screen for a result that the fragment gets under the request code. */
    @JvmStatic
    fun launchForResult(context: Context, destination: DeepLinkDestination, requestCode: Int, fragment: Fragment) {
        makeIntent(context, destination)?.let { fragment.startActivityForResult(it, requestCode) }
    }

    /** Opens the deep link with its extras (by name) and options (each a true extra, by name). */
    @JvmStatic
    fun openDeepLinkWithParams(context: Context, url: String, params: Map<DeepLinkParam, Any>, options: Set<DeepLinkOption>) {
        val intent = makeIntent(context, DeepLinkDestination(url, params.toMutableMap(), options.toMutableSet())) ?: return
        params.forEach { (param, value) -> intent.putExtra(param.name, value.toString()) }
        options.forEach { intent.putExtra(it.name, true) }
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
