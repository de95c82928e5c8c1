/*
 * Lists the features a deep link can name, each paired with the host string it appears as in the
 * link.
 */
package com.brivitra.patientengagement.core.deeplink

/** Features that a deep link (epichttp://<featureString>) can open. */
enum class DeepLinkFeatureIdentifier(val featureString: String) {
    /**
     * Each featureString is the enum name lowercased with its underscores removed; for example,
     * TWO_FACTOR_OPT_IN_TOTP becomes twofactoroptintotp.
     */
    ACCOUNT_DEACTIVATION("accountdeactivation"),
    CHANGE_PASSWORD("changepassword"),
    COMMUNICATION_PREFERENCES("communicationpreferences"),
    CUSTOMER_SERVICE("customerservice"),
    ECHECKIN("echeckin"),
    FUTURE_APPOINTMENT("futureappointment"),
    HEALTH_CONNECT_ONBOARDING("healthconnectonboarding"),
    HEALTH_CONNECT_SETTINGS("healthconnectsettings"),
    HEALTH_LINKS("healthlinks"),
    ORG_SELECT("orgselect"),
    PERSONAL_INFORMATION("personalinformation"),
    TOKEN_LOGIN("tokenlogin"),
    TWO_FACTOR_OPT_IN_TOTP("twofactoroptintotp"),
    VISITS("visits")
}
