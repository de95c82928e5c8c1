package epic.mychart.android.library.general

import android.net.Uri
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import epic.mychart.android.library.prelogin.WebServer
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink

/** A deep link (epichttp://<feature>?<query>) with the extras and options it is run with. */
class DeepLinkDestination @JvmOverloads constructor(
    val url: String,
    override val params: MutableMap<DeepLinkParam, Any> = mutableMapOf(),
    override val launchOptions: MutableSet<DeepLinkOption> = mutableSetOf()
) : IDeepLink, java.io.Serializable {
    val feature: String
        get() = Uri.parse(url).host.orEmpty()

    /** The organization the link names (its orgid parameter) when someone is signed in to another one; else null. */
    val mismatchedOrgId: String?
        get() {
            val orgId = Uri.parse(url).getQueryParameter("orgid") ?: return null
            val current = WebServer.current?.identifier ?: return null
            return if (orgId.equals(current, ignoreCase = true)) null else orgId
        }

    /** Whether the link opens without an organization: selecting one, or logging in with a token. */
    val isNoOrgRequired: Boolean
        get() = DeepLinkFeatureIdentifier.entries.any {
            (it == DeepLinkFeatureIdentifier.ORG_SELECT || it == DeepLinkFeatureIdentifier.TOKEN_LOGIN) && it.featureString.equals(feature, ignoreCase = true)
        }

    override fun copyWithNewUrl(url: String): IDeepLink = DeepLinkDestination(url, params.toMutableMap(), launchOptions.toMutableSet())

    companion object {
        /** The link as a destination; links here are destinations, another kind keeps its params and options. */
        @JvmStatic
        fun fromDeepLink(deepLink: IDeepLink): DeepLinkDestination =
            deepLink as? DeepLinkDestination ?: DeepLinkDestination("", deepLink.params, deepLink.launchOptions)
    }
}
