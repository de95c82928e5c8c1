package com.brivitra.patientengagement.core.component;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * API that provides functionality for performing application-level operations. Contains methods for authentication,
 * getting the application configuration, per-patient context access, retrieving localization information, and setting up the locale.
 */
@SuppressWarnings("unused")
public interface IApplicationComponentAPI extends IComponentAPI {
    //region Metadata

    /**
     * Namespace prefix for broadcasts sent by the application component.
     */
    String BROADCAST_NAMESPACE = "com.brivitra.patientengagement.application.broadcast.";

    /**
     * Broadcast Action for when the application has foregrounded.
     */
    String ACTION_APP_FOREGROUNDED = BROADCAST_NAMESPACE + "IApplicationComponentAPI#ACTION_APP_FOREGROUNDED";

    /**
     * Broadcast Action for when one of the app's activities has been resumed.
     */
    String ACTION_ACTIVITY_RESUMED = BROADCAST_NAMESPACE + "IApplicationComponentAPI#ACTION_ACTIVITY_RESUMED";

    //endregion

    /**
     * @return The context for the application.
     */
    @NonNull
    Context getAppContext();

    /**
     * @return The application type for this application.
     */
    @NonNull
    ApplicationType getApplicationType();

    /**
     * @return <b>true</b> if the current app was self-submitted; <b>false</b> otherwise
     */
    boolean isSelfSubmittedApp();

    /**
     * @return <b>true</b> if the current app was submitted by Epic; <b>false</b> otherwise.
     */
    boolean isEpicSubmittedApp();

    /**
     * @return <b>true</b> if app review mode is enabled; <b>false</b> otherwise
     */
    default boolean isAppReviewModeEnabled() {
        // Implementations that do not override this never report app review mode.
        return false;
    }

    /**
     * @return <b>true</b> if the app should be suppressing printing onboarding;
     * <b>false</b> otherwise
     */
    default boolean shouldSuppressPrintingOnboarding(Context context) {
        // The default ignores the context and never suppresses printing onboarding.
        return false;
    }

    /**
     * @return <b>true</b> if demo mode is enabled, <b>false</b> otherwise.
     */
    default boolean isDemoModeEnabled() {
        // Demo mode is off unless an implementation overrides this.
        return false;
    }

    /**
     * @return <b>true</b> if a custom server is enabled, <b>false</b> otherwise.
     */
    boolean isCustomServerEnabled();

    /**
     * @return The {@link Application} object for this component
     */
    @NonNull
    Application getApplication();

    /**
     * @return true if this is an internal build of the app, false otherwise.
     */
    boolean isInternalBuild();

    //region Logout and Login

    /**
     * Starts the logout process.
     *
     * @param context                    The calling context.
     * @param silentUserName             The userName to perform silent termination, null to do a normal logout.
     * @param goToLaunchActivityAfterLogout  Whether to go to the login screen on logout or not.
     * @param suppressServerLogout       Whether or not to notify the server of the logout.
     */
    void logout(@NonNull Context context, @Nullable String silentUserName, boolean goToLaunchActivityAfterLogout, boolean suppressServerLogout);

    /**
     * @return <b>true</b> if the user is fully authenticated; <b>false</b> otherwise
     */
    boolean isFullyAuthenticated();

    /**
     * Starts the idle timer.
     */
    void startIdleTimer();

    /**
     * Stops the idle timer.
     */
    void stopIdleTimer();

    /**
     * Resets the idle timer.
     */
    void resetIdleTimer();

    /**
     * @return <b>true</b> if the app has been timed out due to inactivity; <b>false</b> otherwise
     */
    default boolean isTimeout() {
        // The default never reports a timeout, whatever the idle timer methods above have done; an
        // implementation that times out must override this.
        return false;
    }

    /**
     * Switches the current person to the given one.
     *
     * @param currentContext and activity context
     * @param patientEntry   the person to switch to
     */
    void switchCurrentPerson(@NonNull Context currentContext, @NonNull IPEPerson patientEntry);

    /**
     * Similar to {@link #logout(Context, String, boolean, boolean)}; however, this method only clears login session
     * data.
     *
     * @param currentActivityContext     The calling activity's context.
     */
    void clearLoginSession(@NonNull Context currentActivityContext);

    /**
     * Switches the current organization that the login session is for.
     *
     * @param currentContext the current UI context for the application
     */
    void switchOrg(Context currentContext);

    //endregion

    //region Apps

    /**
     * Retrieves the name of the app to display to the user.
     *
     * @param context Context to use to retrieve the app name.
     * @return The name of the app to display to the user
     */
    String getAppDisplayName(@NonNull Context context);

    /**
     * Retrieves the Application Key value.
     *
     * @return The Application Key value
     */
    String getApplicationKey();

    /**
     * Retrieves the Org ID value for the branded application.
     *
     * @param context the Context calling this API.
     * @return The Org ID value for the branded application.
     */
    String getBrandedAppOrgId(@NonNull Context context);

    /**
     * Retrieves the privacy policy URL to be shown to the user.
     *
     * @return The privacy policy URL to be shown to the user.
     */
    String getPrivacyPolicyURL();

    /**
     * Retrieves the URL scheme to be used for launching this app.
     *
     * @return The URL scheme to be used for launching this app, or null by default.
     */
    default String getAppLaunchScheme(@NonNull Context context) {
        // The default is null, not an empty string, so callers must check for null before using
        // the scheme.
        return null;
    }

    /**
     * @return the application Id, or an empty string if the application doesn't have one.
     */
    @NonNull
    default String getApplicationId() {
        // The default returns an empty string rather than null to keep the @NonNull contract; an
        // empty result means the application has no id.
        return "";
    }

    //endregion

    //region Contexts

    /**
     * @return the {@link PatientContext} information for the currently active user.
     * @see #getCurrentUserContext()
     */
    PatientContext getCurrentPatientContext();

    /**
     * @return the {@link UserContext} information for the currently active user.
     * @see #getCurrentPatientContext()
     */
    UserContext getCurrentUserContext();

    //endregion

    //region Themes

    /**
     * Gets the default {@link IPETheme} for the application.
     *
     * @return the default {@link IPETheme} for the application.
     */
    IPETheme getDefaultTheme();

    /**
     * Sets the site wide theme overrides string.
     *
     * @param overrides a string which stores theme overrides; can be null.
     */
    void setSiteWideThemeOverrides(String overrides);

    /**
     * Gets the site wide theme overrides currently set.
     *
     * @return the site wide theme overrides string.
     */
    String getSiteWideThemeOverrides();

    /**
     * Returns true if site wide theme overrides are enabled.
     *
     * @return true if site wide theme overrides are enabled.
     */
    boolean isSiteWideThemeOverridesEnabled();

    //endregion

    //region Test Mode

    /**
     * @return <b>true</b> if test libraries have expired.
     */
    default boolean isTestLibraryExpired() {
        // Test libraries never expire by default.
        return false;
    }

    //endregion

    //region Localization

    /**
     * @param currentActivityContext the current activity context
     * @param phonebookEntry         the account to load the stored preferred locale for
     */
    default void applyStoredPreferredLocale(@NonNull Context currentActivityContext, @NonNull IPEPhonebookEntry phonebookEntry) {
    }

    /**
     * Recomputes the locales.
     *
     * @param context the context
     */
    default void recomputeLocales(@NonNull Context context) {
    }

    /**
     * @return The current {@link PELocale} override, if set. Null otherwise.
     */
    @Nullable
    default PELocale getCurrentLocaleOverride() {
        // Null means no override is set; callers must handle it because the method is @Nullable.
        return null;
    }

    /**
     * Gets the server's locale.
     *
     * @return The server's locale, en_US by default.
     */
    @NonNull
    default PELocale getServerLocale() {
        // Each locale getter here defaults to en_US on its own; overriding one does not change the
        // others, so an implementation with other locales overrides each one it needs.
        return PELocale.getEnglishUS();
    }

    /**
     * Gets the current {@link PELocale}.
     *
     * @return The current PELocale, en_US by default.
     */
    @NonNull
    default PELocale getCurrentLocale() {
        return PELocale.getEnglishUS();
    }

    /**
     * Gets the default locale.
     *
     * @return The default locale, en_US by default.
     */
    @NonNull
    default PELocale getDefaultLocale() {
        return PELocale.getEnglishUS();
    }

    /**
     * Gets the locale used for sending commands.
     *
     * @return The locale to send with commands.
     * @see #getCurrentLocale()
     */
    @NonNull
    default PELocale getCommandLocale() {
        // Kept separate from getCurrentLocale, although both default to en_US.
        return PELocale.getEnglishUS();
    }

    /**
     * Gets the locale to use when formatting dates and other non-numeric fields.
     *
     * @return The locale to use when formatting dates.
     */
    @NonNull
    default PELocale getFormatterLocale() {
        return PELocale.getEnglishUS();
    }

    /**
     * Gets the locale to use when formatting currency.
     *
     * @return The locale to use when formatting currency.
     */
    @NonNull
    default PELocale getCurrencyFormatterLocale() {
        // Currency formatting has its own locale, apart from getFormatterLocale.
        return PELocale.getEnglishUS();
    }

    /**
     * @param context Context used for getting information needed for the debug description.
     * @param mask Flag for whether to mask sensitive data.
     * @return Debug description of the locale settings.
     */
    @NonNull
    default String getLocaleSettingsDebugDescription(@NonNull Context context, boolean mask) {
        // The default ignores both the context and the mask and returns an empty description.
        return "";
    }

    /**
     * Applies the current locale to the activity's resources.
     */
    void updateResourcesForCurrentLocale(@NonNull Activity activity);

    /**
     * Returns a context that follows the current locale. The default hands back the given context
     * unchanged, so no locale override is applied through it.
     */
    @NonNull
    default Context getCurrentLocaleAwareContext(@NonNull Context context) {
        return context;
    }

    //endregion

    //region Privacy

    /**
     * @return An id for this device.
     */
    @NonNull
    default String getDeviceUId() {
        // Empty rather than null when an implementation has no device id, keeping the @NonNull
        // contract.
        return "";
    }

    /**
     * @return The name of the device.
     */
    @NonNull
    default String getDeviceName() {
        // Same empty-string default as getDeviceUId.
        return "";
    }

    //endregion

    //region Printable Content

    /**
     * @return <b>true</b> if printing is supported; <b>false</b> otherwise
     */
    default boolean isPrintingSupported() {
        // Printing is reported as unsupported unless overridden.
        return false;
    }

    //endregion

    default boolean shouldEnableLogoutButton() {
        // Unlike the other boolean defaults here, this one is true: the logout button is enabled
        // unless an implementation turns it off.
        return true;
    }
    /**
     * @return <b>true</b> if the app is branded; <b>false</b> otherwise
     */
    default boolean isBrandedApp() {
        // Apps are treated as unbranded by default.
        return false;
    }
}
