package epic.mychart.android.library.utilities;

import android.content.Context;

import androidx.annotation.NonNull;

import epic.mychart.android.library.general.WPUserManager;

/**
 * What the device keeps for an organization.
 */
public final class OrgUtils {
    private OrgUtils() {
    }

    /**
     * Forgets what the device keeps for the organization: its passcode and biometric logins and the
     * locale chosen for it.
     */
    public static void clearOrgData(@NonNull Context context, @NonNull String orgId) {
        WPUserManager.removeDeviceLogin(orgId, false);
        WPUserManager.removeDeviceLogin(orgId, true);
        PreferenceUtils.remove(LocaleUtil.STORED_PREFERRED_LOCALE_KEY + orgId);
    }
}
