package epic.mychart.android.library.utilities;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.security.GeneralSecurityException;

import epic.mychart.android.library.general.WPUser;

/**
 * The passcode login kept on this device (see {@link AccountDeviceProvider}).
 */
public final class PasscodeUtil {
    private PasscodeUtil() {
    }

    public static String getDeviceName() {
        return AccountDeviceProvider.getDeviceInfo();
    }

    public static void setPasscodeUser(@Nullable WPUser user) {
        AccountDeviceProvider.setPasscodeUsername(user == null ? null : user.getUsername());
    }

    public static void savePasscode(Context context, String passcode) {
        AccountDeviceProvider.savePasscode(context, passcode);
    }

    /**
     * Keeps the ID the server gave this device for its passcode login.
     */
    public static void saveDeviceId(String deviceId) throws GeneralSecurityException, IOException {
        AccountDeviceProvider.saveDeviceToken(deviceId);
    }
}
