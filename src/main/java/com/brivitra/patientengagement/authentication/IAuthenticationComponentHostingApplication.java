package com.brivitra.patientengagement.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse;
import com.brivitra.patientengagement.authentication.login.models.MyChartUser;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import javax.crypto.Cipher;

/**
 * The application hosting the authentication component: it keeps the user and patients that a
 * login brings.
 */
public interface IAuthenticationComponentHostingApplication {
    /**
     * @return the application's own user for the user that the server signed in to the organization.
     */
    IPEUser onUserAuthenticated(IPEOrganization organization, MyChartUser user);

    void onPatientsUpdated(GetPatientAccessesResponse response, Context context);

    /**
     * Hears the outcome of a theme load.
     */
    interface IThemeListener {
        void onThemeLoaded(IPETheme theme);

        void onThemeFailed();
    }

    /**
     * Loads the organization's theme from its website branding; a server whose branding is not
     * supported fails at once.
     */
    void loadLegacyThemeForServer(IPEPhonebookEntry entry, boolean isSupported, String language, IThemeListener listener);

    @Nullable
    IPETheme convertLegacyCacheStringToTheme(@Nullable String cacheString);

    @Nullable
    String getLegacyCacheStringForTheme(IPETheme theme);

    IAuthenticationComponentAPI.FeatureLoadStatus getFeatureLoadStatusForPatient(String patientIdentifier);

    void setAllFeaturesAsDone();

    Intent getOrgSelectionIntent(Context context);

    /**
     * @return the entry of the enabled custom web server; null when none is enabled.
     */
    @Nullable
    IPEPhonebookEntry getCustomServerPhonebookEntry(Context context);

    /**
     * Loads the phonebook of organizations; the listener gets null when it could not be loaded.
     */
    void loadPhonebookEntries(Context context, OnWebServiceCompleteListener<LoadPhonebookEntriesResponse> listener);

    boolean shouldHideOrgSelection(Context context);

    boolean isEULAAccepted(Context context);

    boolean canLaunchResetPasswordWorkflow(Context context, IPEPhonebookEntry entry);

    void launchResetPasswordWorkflow(Context context, IPEPhonebookEntry entry, IPETheme theme);

    void launchPlayStoreForAppUpdate(Activity activity);

    boolean canLaunchSignUpWorkflow(IPEPhonebookEntry entry);

    void launchSignUpWorkflow(Activity activity, IPEPhonebookEntry entry, IPETheme theme);

    /**
     * @param biometric true for the biometric login, false for the passcode's
     * @return whether the device holds that login for the organization
     */
    boolean hasDeviceLogin(String orgId, boolean biometric);

    @Nullable
    String getDeviceTokenLoginUsername(String orgId);

    /**
     * @return the device token of the organization's passcode login when the passcode is right; else null
     */
    @Nullable
    String getDevicePasscodeLoginToken(String orgId, String passcode);

    /**
     * @return the device token of the organization's biometric login, decrypted with the unlocked cipher
     */
    @Nullable
    String getDeviceBiometricLoginToken(String orgId, Cipher cipher);

    /**
     * Keeps the deep link that a sign-up asked for, to run once its login is done.
     */
    void pendPostSignupDeepLink(Context context, String deepLinkUrl);

    @Nullable
    static IAuthenticationComponentHostingApplication getInstance() {
        return Holder.instance;
    }

    static void setInstance(@Nullable IAuthenticationComponentHostingApplication instance) {
        Holder.instance = instance;
    }

    final class Holder {
        @Nullable
        private static IAuthenticationComponentHostingApplication instance;
    }
}
