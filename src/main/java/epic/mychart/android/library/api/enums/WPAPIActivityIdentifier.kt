package epic.mychart.android.library.api.enums

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import epic.mychart.android.library.general.DeepLinkManager

/** The SDK activities a host can open, each as the deep link that opens it. */
sealed class WPAPIActivityIdentifier {
    abstract fun deepLinkUrl(): String?

    /** The details of a future appointment; [isCsnEncrypted] says which form [csn] is in. */
    class FutureAppointmentDetails(val csn: String, val isCsnEncrypted: Boolean) : WPAPIActivityIdentifier() {
        override fun deepLinkUrl(): String? = DeepLinkManager.buildDeepLinkUrl(
            "epichttp://", DeepLinkFeatureIdentifier.FUTURE_APPOINTMENT, mapOf((if (isCsnEncrypted) "ecsn" else "csn") to csn))
    }
}
