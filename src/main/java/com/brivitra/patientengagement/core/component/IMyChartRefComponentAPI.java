package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;
import com.brivitra.patientengagement.core.session.IPETheme;

import java.util.List;

/**
 * API of the MyChart reference application: the app-level services that other components use.
 */
public interface IMyChartRefComponentAPI extends IComponentAPI {
    /**
     * Sent when the current patient's alerts are out of date and must be loaded again.
     */
    String ACTION_PATIENT_ALERTS_INVALIDATED = "com.brivitra.patientengagement.application.broadcast.IMyChartRefComponentAPI#ACTION_PATIENT_ALERTS_INVALIDATED";

    /**
     * Marks the current patient's alerts out of date ({@link #ACTION_PATIENT_ALERTS_INVALIDATED}).
     */
    void invalidateAlertsForPatient(@NonNull Context context);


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
     * Shows the prominent disclosures of the permissions in the app's own way.
     *
     * @return true when the app handles them and will call the listener; false to use the built-in dialog.
     */
    boolean handleProminentDisclosure(@NonNull Context context, @NonNull String[] permissions,
            @NonNull IOnProminentDisclosuresCompleted listener);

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

    /**
     * @return the organization's web CSS colour keys for the colour, in the order to try; null when it has none.
     */
    @Nullable
    List<String> getWebCSSColorKeys(@NonNull IPETheme.BrandedColor brandedColor);

    boolean getEulaAccepted(@NonNull Context context);

    void setEulaAccepted();

    boolean hasUserViewedNotificationsOnboarding();

    void setNotificationsOnboardingViewed();

    boolean hasUserViewedLocationOnboarding();

    void setLocationOnboardingViewed();

    /**
     * @return true once every pre-login onboarding step has been seen.
     */
    boolean hasUserViewedPreLoginOnboarding(@NonNull Context context);

    boolean hasAppPreferencesIntent(@NonNull Context context);

    @NonNull
    Intent getAppPreferencesIntent(@NonNull Context context);

    @NonNull
    Intent getOrgSelectionIntent(@NonNull Context context);

    @Nullable
    String getAppDisplayName(@NonNull Context context);

    /**
     * @return a branded app's welcome logo; null for the standard one.
     */
    @Nullable
    @DrawableRes
    Integer getBrandingWelcomeLogo();

    /**
     * @return a branded app's splash image; null for the standard one.
     */
    @Nullable
    Drawable getBrandingSplashImage();

    /**
     * Lets the user pick an organization by scanning its QR code.
     */
    void scanOrgSelectQRCode(@NonNull Context context);

    /**
     * Turns on biometric login for the signed-in organization and tells the listener how it went.
     */
    void setBiometrics(@NonNull IOnboardingComponentAPI.IOnEnableBiometricsListener listener);

    /**
     * @return the intent of the screen that sets a new passcode; it answers RESULT_OK when one is set.
     */
    @NonNull
    Intent getSetPasscodeIntent(@NonNull Context context);

    /**
     * Loads the signed-in organization's terms and conditions for the user to read.
     */
    void getOrgTermsConditions(@NonNull Context context, @NonNull IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener listener);

    /**
     * Records that the signed-in user accepted the organization's terms and conditions.
     */
    void acceptOrgTermsConditions(@NonNull Context context, @NonNull IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener listener);

    /**
     * Tells the app that the user's saved organizations changed.
     */
    void handlePreferredOrganizationsChanged();

    /**
     * @param deepLink the deep link that waited for the login; null when none
     * @return the screen a login ends on: the deep link's, else the app's start
     */
    @NonNull
    Intent getMainActivityIntent(@NonNull Context context, @Nullable IDeepLink deepLink);

    /**
     * Removes the organization from the saved organizations.
     */
    void removeWebServerFromPreferred(@NonNull Context context, @NonNull String orgId);

    /**
     * Removes the device's biometric login to the organization.
     */
    void removeBiometricLogin(@NonNull Context context, @NonNull String orgId);

    /**
     * @return whether the deep link waiting for the login came from a push notification
     */
    boolean isDeepLinkComingFromPushNotification();

    /**
     * @return whether the user's patient list can change during a session, so it is refreshed from the server
     */
    boolean hasDynamicPatientAccessList(@NonNull Context context);
}
