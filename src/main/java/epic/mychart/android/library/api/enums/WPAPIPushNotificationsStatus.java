package epic.mychart.android.library.api.enums;

/**
 * Whether the application receives push notifications.
 */
public enum WPAPIPushNotificationsStatus {
    ENABLED,
    DISABLED
}
