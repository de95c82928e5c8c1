package epic.mychart.android.library.general

import android.net.Uri
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink

/** A deep link (epichttp://<feature>?<query>) with the extras and options it is run with. */
class DeepLinkDestination @JvmOverloads constructor(
    val url: String,
    override val params: MutableMap<DeepLinkParam, Any> = mutableMapOf(),
    override val launchOptions: MutableSet<DeepLinkOption> = mutableSetOf()
) : IDeepLink {
    val feature: String
        get() = Uri.parse(url).host.orEmpty()

    override fun copyWithNewUrl(url: String): IDeepLink = DeepLinkDestination(url, params.toMutableMap(), launchOptions.toMutableSet())
}
