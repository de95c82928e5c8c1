package epic.mychart.android.library.springboard

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import com.brivitra.patientengagement.core.session.PatientContext
import epic.mychart.android.library.R
import epic.mychart.android.library.general.WPUser

/** The SDK's features: the name each is shown under, and the security point that the server enables it with. */
enum class BaseFeatureType(@StringRes private val nameResId: Int, private val securityPoint: String) {
    EVISIT(R.string.wp_feature_evisit, "evisit"),
    HEALTH_LINKS(R.string.wp_feature_health_links, "healthlinks"),
    ACCOUNT_SETTINGS(R.string.wp_feature_account_settings, "accountsettings"),
    ACCOUNT_DEACTIVATION(R.string.wp_feature_account_deactivation, "accountdeactivation"),
    CONTACT_VERIFICATION(R.string.wp_feature_contact_verification, "contactverification"),
    EMAIL_VERIFICATION(R.string.wp_feature_email_verification, "emailverification"),
    MOBILE_VERIFICATION(R.string.wp_feature_mobile_verification, "mobileverification");

    fun getName(context: Context): String = context.getString(nameResId)

    /** Whether the server enabled the feature for the active person. */
    fun isFeatureEnabled(): Boolean = WPUser.getActivePersonOrNull()?.hasSecurityPoint(securityPoint) ?: false

    /** The intent that opens the feature's component through its epichttp:// deep link, for the patient when given. */
    fun getComponentIntent(context: Context, patientContext: PatientContext?): Intent {
        val uri = Uri.parse("epichttp://$securityPoint").buildUpon()
        patientContext?.patient?.let { uri.appendQueryParameter("WprId", it.identifier) }
        return Intent(Intent.ACTION_VIEW, uri.build()).setPackage(context.packageName)
    }
}
