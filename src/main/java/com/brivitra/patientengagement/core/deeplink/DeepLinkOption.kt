package com.brivitra.patientengagement.core.deeplink

/** Options that change how a deep link is launched. */
enum class DeepLinkOption {
    AwaitSecurity,
    ExternalDeepLink,
    PreventSwitchOrgsOnLoginPage,
    RetrieveExtraDataFromServer,
    ShowAlertForMismatchedOrg,
    SuppressH2GUnsupportedAlert,
    SwitchPersonContext
}
