package epic.mychart.android.library.pushnotifications

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.general.DeepLinkDestination
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser

/** Opened by a tap on a push notification: opens the notification's deep link, then closes. */
class NotificationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val destination = intent.getSerializableExtra(EXTRA_DESTINATION) as? DeepLinkDestination
        // The link may open after its data loads, when this screen is gone: it opens from the application.
        destination?.let { DeepLinkManager.executeDeepLink(applicationContext, it) }
        finish()
    }

    companion object {
        private const val EXTRA_DESTINATION = "NotificationActivity.destination"

        @JvmStatic
        fun makeIntent(context: Context, destination: DeepLinkDestination): Intent =
            Intent(context, NotificationActivity::class.java).putExtra(EXTRA_DESTINATION, destination)

        /** The signed-in organization stands for its affiliates (same id before "_"); another org id stays as it is. */
        @JvmStatic
        fun resolveOrgId(orgId: String): String {
            val signedInOrgId = WPUser.getUserContext()?.organization?.identifier
            return if (signedInOrgId != null && StringUtils.areAffiliates(orgId, signedInOrgId)) signedInOrgId else orgId
        }
    }
}
