package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.WPUser;

/**
 * The SDK's features: each opens as a component through its epichttp:// deep link and is enabled
 * for a user whose features include its name.
 */
public enum BaseFeatureType {
    EVISIT("evisit", R.string.wp_feature_evisit),
    ACCOUNT_SETTINGS("accountsettings", R.string.wp_feature_account_settings),
    ACCOUNT_DEACTIVATION("accountdeactivation", R.string.wp_feature_account_deactivation),
    CONTACT_VERIFICATION("contactverification", R.string.wp_feature_contact_verification),
    EMAIL_VERIFICATION("emailverification", R.string.wp_feature_email_verification),
    MOBILE_VERIFICATION("mobileverification", R.string.wp_feature_mobile_verification);

    private final String feature;
    @StringRes
    private final int nameResId;

    BaseFeatureType(String feature, @StringRes int nameResId) {
        this.feature = feature;
        this.nameResId = nameResId;
    }

    public String getName(Context context) {
        return context.getString(nameResId);
    }

    public boolean isFeatureEnabled() {
        return WPUser.hasSecurityPointForUser(feature, WPUser.getCurrentUser());
    }

    /**
     * The intent that opens this feature for the patient (the active one when null).
     */
    public Intent getComponentIntent(Context context, @Nullable PatientContext patientContext) {
        Uri.Builder uri = Uri.parse("epichttp://" + feature).buildUpon();
        if (patientContext != null && patientContext.getPatient() != null) {
            uri.appendQueryParameter("WprId", patientContext.getPatient().getIdentifier());
        }
        return new Intent(Intent.ACTION_VIEW, uri.build()).setPackage(context.getPackageName());
    }
}
