/*
 * Gives static shortcuts to the signed-in account: the organization in WebServer.current and the
 * user from WPUser.getCurrentUser, read at each call.
 */
package epic.mychart.android.library.utilities;

import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The signed-in account: its organization and user.
 */
public final class AccountUtil {

    private AccountUtil() {
    }

    public static WebServer getOrganization() {
        return WebServer.current;
    }

    public static WPUser getUser() {
        return WPUser.getCurrentUser();
    }
}
