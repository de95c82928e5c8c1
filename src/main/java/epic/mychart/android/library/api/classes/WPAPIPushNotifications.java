/*
 * Stores the host's push notification choice in private shared preferences and reports at once,
 * through the listener, whether the write succeeded.
 */
package epic.mychart.android.library.api.classes;

import android.content.Context;

import epic.mychart.android.library.api.enums.WPAPISetPushNotificationsStatusResult;
import epic.mychart.android.library.api.interfaces.listeners.IWPPushNotificationsListener;

/**
 * Whether the host application wants push notifications, kept on the device.
 */
public final class WPAPIPushNotifications {
    private static final String PREFERENCES = "WPAPIPushNotifications";
    private static final String KEY_ENABLED = "PushNotificationsEnabled";

    private WPAPIPushNotifications() {
    }

    public static void setPushNotificationsStatus(Context context, IWPPushNotificationsListener listener, Boolean enabled) {
        // commit writes synchronously and returns false if the write fails; a null enabled is
        // stored as false.
        boolean saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ENABLED, Boolean.TRUE.equals(enabled)).commit();
        // The listener is called on the caller's thread, before this method returns.
        listener.onSetPushNotificationsStatusResultReturned(saved
                ? WPAPISetPushNotificationsStatusResult.SUCCESS : WPAPISetPushNotificationsStatusResult.FAILED);
    }
}
