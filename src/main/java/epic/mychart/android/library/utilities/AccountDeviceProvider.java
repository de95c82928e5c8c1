package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;

/** This device as the portal knows it, and the account tokens kept on it. */
public final class AccountDeviceProvider {
    /** Prefix of the key of a linked account's access token, kept as "token&&&expiryMillis". */
    public static final String ACCESS_TOKEN_KEY_PREFIX = "epic.mychart.android.library.utilities.AccountDeviceProvider#accesstoken";

    private AccountDeviceProvider() {
    }

    /** The device's id, the same one the web services send; "" without an application component. */
    public static String getDeviceId() {
        IApplicationComponentAPI application = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        return application == null ? "" : application.getDeviceUId();
    }

    public static String getStoredAccessToken(String key) {
        return PreferenceUtils.getString(ACCESS_TOKEN_KEY_PREFIX + key, "");
    }

    /** Forgets the access token of the linked account. */
    public static void clearLinkedAccount(String linkedId) {
        PreferenceUtils.remove(ACCESS_TOKEN_KEY_PREFIX + linkedId);
    }
}
