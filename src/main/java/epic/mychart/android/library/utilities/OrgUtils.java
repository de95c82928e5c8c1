package epic.mychart.android.library.utilities;

import android.content.Context;

import androidx.annotation.NonNull;

import epic.mychart.android.library.general.WPUserManager;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The signed-in organization's secondary logins (passcode and biometric) on this device.
 */
public final class OrgUtils {
    private OrgUtils() {
    }

    /**
     * Secondary logins are offered while the user is signed in to an organization.
     */
    public static boolean isSecondaryLoginEnabled() {
        return WebServer.current != null;
    }

    public static boolean isBiometricLoginAllowed() {
        return isSecondaryLoginEnabled();
    }

    /**
     * Removes the device token that biometric login signs in with.
     */
    public static void removeBiometricLogin(Context context) {
        AccountDeviceProvider.removeToken();
    }

    /**
     * Removes the passcode; the rest of the secondary login stays.
     */
    public static void disablePasscode(Context context) {
        AccountDeviceProvider.removePasscode();
    }

    /**
     * Removes every part of the secondary login kept on this device.
     */
    public static void clearSecondaryLogin(Context context) {
        AccountDeviceProvider.removeAll();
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
