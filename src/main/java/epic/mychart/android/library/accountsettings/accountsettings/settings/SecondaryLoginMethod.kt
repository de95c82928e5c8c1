package epic.mychart.android.library.accountsettings.accountsettings.settings

/**
 * The ways to sign in again on this device without the password.
 */
enum class SecondaryLoginMethod {
    PASSCODE,
    BIOMETRIC
}
