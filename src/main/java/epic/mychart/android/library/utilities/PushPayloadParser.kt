package epic.mychart.android.library.utilities

import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader.DeepLinkDetails
import org.json.JSONObject

/** Reads the parts of a push message's payload JSON. */
object PushPayloadParser {
    /** The deep link the payload carries (deepLinkUrl, focusWPR, hasError); missing keys read as empty. */
    fun parseDeepLinkDetails(payload: JSONObject): DeepLinkDetails =
        DeepLinkDetails(payload.optString("deepLinkUrl"), payload.optString("focusWPR"), payload.optBoolean("hasError"))
}
