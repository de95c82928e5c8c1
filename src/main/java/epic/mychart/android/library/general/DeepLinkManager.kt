package epic.mychart.android.library.general

import android.app.Activity
import android.content.Context
import com.brivitra.patientengagement.authentication.EpicHttpWebViewListener
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.Parameter
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.prelogin.SplashActivity
import android.content.Intent
import android.net.Uri
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader
import epic.mychart.android.library.R
import epic.mychart.android.library.api.classes.WPAPIUserManager
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult
import epic.mychart.android.library.api.interfaces.IWPPerson
import epic.mychart.android.library.deeplink.MismatchedOrgAlert
import epic.mychart.android.library.dialogs.DialogUtil

/** Builds deep links, checks a person's access to them, and makes the intents that open them. */
object DeepLinkManager : IDeepLinkComponentAPI {
    private var orgIdCachePreLogin: String? = null
    private var deepLinkPendedForLogin: IDeepLink? = null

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

    /**
     * Runs the deep link: a link naming another organization shows its alert; signed out, the link
     * waits for the login, which opens; signed in, its data loader runs first when it has one, and the
     * screen of its feature opens. A feature without a screen in this app is not executed.
     */
    @JvmStatic
    fun executeDeepLink(context: Context, destination: DeepLinkDestination): WPAPIDeepLinkExecuteResult {
        if (destination.mismatchedOrgId != null && DeepLinkOption.ShowAlertForMismatchedOrg in destination.launchOptions) {
            (destination.params[DeepLinkParam.AlertProvider] as? MismatchedOrgAlert)?.show(context)
            return WPAPIDeepLinkExecuteResult.ExecuteFailed
        }
        if (WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.NOT_AUTHENTICATED) {
            pendDeepLinkForLogin(destination)
            (destination.params[DeepLinkParam.OrgId] as? String)?.let { orgIdCachePreLogin = it }
            val login = Intent(context, LoginActivity::class.java)
            context.startActivity(if (context is Activity) login else login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return WPAPIDeepLinkExecuteResult.ExecuteSuccess
        }
        // A link whose data comes from the server first (a push notification's details) runs as its loader modifies it.
        val loader = destination.params[DeepLinkParam.DataLoader] as? IDeepLinkLoader
        if (loader != null && DeepLinkOption.RetrieveExtraDataFromServer in destination.launchOptions) {
            loader.getData(destination) { loaded -> if (loaded) executeDeepLink(context, DeepLinkDestination.fromDeepLink(loader.modify(destination))) }
            return WPAPIDeepLinkExecuteResult.ExecuteSuccess
        }
        // A link for one of the user's people opens in that person's context.
        val wprId = destination.params[DeepLinkParam.WprId] as? String
        if (wprId != null && DeepLinkOption.SwitchPersonContext in destination.launchOptions) {
            WPUser.getCurrentUser()?.let { user ->
                user.patientList.indexOfFirst { it.accountId == wprId }.takeIf { it >= 0 }?.let { user.switchPatientContext(context, it, false) }
            }
        }
        val intent = makeFeatureIntent(context, destination) ?: return WPAPIDeepLinkExecuteResult.ExecuteFailed
        context.startActivity(if (context is Activity) intent else intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return WPAPIDeepLinkExecuteResult.ExecuteSuccess
    }

    /** Runs the deep link; an organization the link's screen cannot show is told through an alert heard by [listener]. */
    @JvmStatic
    fun executeDeepLinkWithListener(context: Context, destination: DeepLinkDestination, listener: DialogUtil.AlertDialogListener?): WPAPIDeepLinkExecuteResult {
        val result = executeDeepLink(context, destination)
        if (result == WPAPIDeepLinkExecuteResult.ExecuteFailedH2GUnsupported && DeepLinkOption.SuppressH2GUnsupportedAlert !in destination.launchOptions) {
            DialogUtil.showAlert(context, null, context.getString(R.string.wp_deep_link_h2g_unsupported_message), null, listener)
        }
        return result
    }

    /**
     * The screen this app holds for the link's feature: the activity declared for its link, else the
     * portal's page for the link in the web view. A feature this app does not know has none (null).
     */
    private fun makeFeatureIntent(context: Context, destination: DeepLinkDestination): Intent? {
        if (DeepLinkFeatureIdentifier.entries.none { it.featureString.equals(destination.feature, ignoreCase = true) }) return null
        val view = makeIntent(context, destination) ?: return null
        context.packageManager.queryIntentActivities(view, 0).map { it.activityInfo }
            .firstOrNull { it.packageName == context.packageName && it.name != SplashActivity::class.java.name }
            ?.let { return view.setClassName(it.packageName, it.name) }
        val application = getApplicationApi() ?: return null
        val args = MyChartWebArgs(application.currentUserContext, application.currentPatientContext, "handleepichttp",
            listOf(Parameter("epichttp", destination.url)))
        return ComponentActivity.makeIntent(context,
            MyChartWebViewFragment.newInstance(args, EpicHttpWebViewListener(), null, MyChartWebViewFragment.ButtonStyle.CLOSE))
    }

    /** Keeps the deep link to run once the user has logged in. */
    @JvmStatic
    fun pendDeepLinkForLogin(deepLink: IDeepLink?) {
        deepLinkPendedForLogin = deepLink
    }

    /** Remembers the organization a deep link selected before login. */
    @JvmStatic
    fun setOrgIdCachePreLogin(orgId: String?) {
        orgIdCachePreLogin = orgId
    }

    override fun getOrgIdCachePreLogin(): String? = orgIdCachePreLogin

    override fun getAndClearOrgIdCachePreLogin(): String? = orgIdCachePreLogin.also { orgIdCachePreLogin = null }

    override fun clearOrgIdCachePreLogin() {
        orgIdCachePreLogin = null
    }

    override fun getDeepLinkPendedForLogin(): IDeepLink? = deepLinkPendedForLogin

    /** @return the deep link that waited for the login, which no longer waits. */
    @JvmStatic
    fun getAndClearDeepLinkPendedForLogin(): IDeepLink? = deepLinkPendedForLogin.also { deepLinkPendedForLogin = null }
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
