package epic.mychart.android.library.api.classes;

import android.app.Activity;

import androidx.annotation.Nullable;

import epic.mychart.android.library.api.interfaces.listeners.IWPOnLogoutListener;
import epic.mychart.android.library.general.WPUserManager;

/**
 * The host's part in signing out: the listener that the SDK tells when a logout starts and ends.
 */
public final class WPAPIAuthentication {
    @Nullable
    private static IWPOnLogoutListener sOnLogoutListener;

    private WPAPIAuthentication() {
    }

    public static void setOnLogoutListener(@Nullable IWPOnLogoutListener listener) {
        sOnLogoutListener = listener;
    }

    /**
     * Signs out from the given activity: the session ends, and the listener hears that the logout
     * started, then that it finished.
     */
    public static void logout(Activity activity) {
        WPUserManager.endSession();
        IWPOnLogoutListener listener = sOnLogoutListener;
        if (listener != null) {
            listener.onLogoutStarted(activity);
            listener.onLogoutFinished(activity);
        }
    }
}
