package epic.mychart.android.library.api.enums;

/**
 * Whether a person may open an SDK activity; the SDK's own {@code AccessResult} by name.
 */
public enum WPAPIAccessResult {
    ACCESS_ALLOWED,
    FEATURE_SETTING_DISABLED,
    MISSING_APP_PERMISSION
}
