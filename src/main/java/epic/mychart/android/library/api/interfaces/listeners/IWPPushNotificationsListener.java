/*
 * Callbacks for push notification status calls: one reports whether a new status was saved, the
 * other reports the current status.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import epic.mychart.android.library.api.enums.WPAPIPushNotificationsStatus;
import epic.mychart.android.library.api.enums.WPAPISetPushNotificationsStatusResult;

/**
 * Receives the results of the SDK's push notification status calls.
 */
public interface IWPPushNotificationsListener {
    /**
     * WPAPIPushNotifications sends SUCCESS when its preference write committed, and FAILED
     * otherwise.
     */
    void onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult wpapiSetPushNotificationsStatusResult);

    void onPushNotificationsStatusReturned(WPAPIPushNotificationsStatus wpapiPushNotificationsStatus);
}
