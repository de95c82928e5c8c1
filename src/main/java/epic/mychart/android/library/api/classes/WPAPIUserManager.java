package epic.mychart.android.library.api.classes;

import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.general.WPUser;

/**
 * The signed-in user as the host sees it.
 */
public final class WPAPIUserManager {
    private WPAPIUserManager() {
    }

    public static WPAPIAuthenticationStatus getAuthenticationStatus() {
        return WPUser.getAuthenticationStatus();
    }
}
