package epic.mychart.android.library.general;

/**
 * Whether a feature may be opened.
 */
public enum AccessResult {
    ACCESS_ALLOWED,
    FEATURE_SETTING_DISABLED,
    MISSING_APP_PERMISSION
}
