package com.brivitra.patientengagement.core.component;

import androidx.annotation.NonNull;

/**
 * API of the MyChart reference application: the app-level services that other components use.
 */
public interface IMyChartRefComponentAPI extends IComponentAPI {

    /**
     * The second way of signing in that a user can set up besides the password.
     */
    enum SecondaryLoginMethod {
        PASSCODE,
        BIOMETRIC
    }

    /**
     * Whether Health Connect may be read in the background.
     */
    enum HealthConnectBackgroundAccessStatus {
        UNKNOWN,
        GRANTED,
        PERMISSION_DECLINED,
        PROMINENT_DISCLOSURE_DECLINED
    }

    /**
     * Removes the web view cookies of the given domain.
     *
     * @param flush whether to write the change to storage at once.
     */
    void clearCookiesInDomain(@NonNull String domain, boolean flush);

    /**
     * @return true when component screens must not show their own tool bar.
     */
    boolean shouldHideToolBar();
}
