package epic.mychart.android.library.api.enums;

/**
 * The result of setting the application's push notification status.
 */
public enum WPAPISetPushNotificationsStatusResult {
    SUCCESS,
    FAILED
}
