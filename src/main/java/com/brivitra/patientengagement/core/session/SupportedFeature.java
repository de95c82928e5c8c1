package com.brivitra.patientengagement.core.session;

/**
 * Features that an organization's server may support.
 */
public enum SupportedFeature {
    HOME_PAGE,
    MO_DIRECT_URL,
    MO_PERSONAL_INFORMATION,
    MYCHART_PREVIEW_FEATURES,
    PATIENT_ACCESS_UPDATES,
    REMOTE_PROXY_ACCESS,
    TWO_FACTOR_OPT_IN
}
