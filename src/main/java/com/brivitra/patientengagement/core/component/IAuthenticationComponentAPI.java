package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * API that provides functionality for performing authentication and session operations such as connecting to the server and logging in.
 */
public interface IAuthenticationComponentAPI extends IComponentAPI{
    /**
     * Namespace prefix for broadcasts sent by the authentication component.
     */
    String BROADCAST_NAMESPACE = "com.brivitra.patientengagement.authentication.broadcast.";
    /**
     * Broadcast action for when the internal phonebook changes.
     */
    String ACTION_INTERNAL_PHONEBOOK_CHANGED = BROADCAST_NAMESPACE + "IAuthenticationComponentAPI#ACTION_INTERNAL_PHONEBOOK_CHANGED";
    /**
     * Broadcast action for when onboarding is complete and the pre-login extensibility should be launched.
     */
    String ACTION_ONBOARDING_COMPLETE_LAUNCH_PRE_LOGIN_EXTENSIBILITY = BROADCAST_NAMESPACE + "IAuthenticationComponentAPI#ACTION_ONBOARDING_COMPLETE_LAUNCH_PRE_LOGIN_EXTENSIBILITY";
    /**
     * Extra for whether a password change workflow has been completed.
     */
    String EXTRA_PASSWORD_CHANGE_WORKFLOW_COMPLETE = "IAuthenticationComponentAPI#EXTRA_PASSWORD_CHANGE_WORKFLOW_COMPLETE";
    /**
     * Extra for whether the user canceled the two-factor authentication workflow.
     */
    String EXTRA_TWO_FACTOR_USER_CANCELED = "IAuthenticationComponentAPI#EXTRA_TWO_FACTOR_USER_CANCELED";
    /**
     * Broadcast action for when the password change has completed.
     */
    String ACTION_PASSWORD_CHANGE_COMPLETE = BROADCAST_NAMESPACE + "IAuthenticationComponentAPI#ACTION_PASSWORD_CHANGE_COMPLETE";
    /**
     * Broadcast action for when the terms and conditions workflow is complete.
     */
    String ACTION_TERMS_AND_CONDITIONS_COMPLETE = BROADCAST_NAMESPACE + "IAuthenticationComponentAPI#ACTION_TERMS_AND_CONDITIONS_COMPLETE";
    /**
     * Extra for whether the terms and conditions workflow has been completed.
     */
    String EXTRA_TERMS_AND_CONDITIONS_WORKFLOW_COMPLETE = "IAuthenticationComponentAPI#EXTRA_TERMS_AND_CONDITIONS_WORKFLOW_COMPLETE";

    /**
     * Broadcast action for when the MyChartRef tasks are complete.
     */
    String ACTION_MY_CHART_REF_TASKS_COMPLETE = BROADCAST_NAMESPACE + "IAuthenticationComponentAPI#ACTION_MY_CHART_REF_TASKS_COMPLETE";

    /**
     * Broadcast action for when the branding settings tasks are complete.
     */
    String ACTION_BRANDING_SETTINGS_TASKS_COMPLETE = BROADCAST_NAMESPACE + "IAuthenticationComponentAPI#ACTION_BRANDING_SETTINGS_TASKS_COMPLETE";
    /**
     * Broadcast action for when the push notification setup workflow has completed.
     */
    String ACTION_PUSH_NOTIFICATION_SETUP_COMPLETE = BROADCAST_NAMESPACE + "IAuthenticationComponentAPI#ACTION_PUSH_NOTIFICATION_SETUP_COMPLETE";
    /**
     * Extra for whether the MyChartRef tasks are complete.
     */
    String EXTRA_MY_CHART_REF_TASKS_COMPLETE = "IAuthenticationComponentAPI#EXTRA_MY_CHART_REF_TASKS_COMPLETE";

    /**
     * Broadcast action for when the secondary login setup is complete.
     */
    String ACTION_SECONDARY_LOGIN_SETUP_COMPLETE = BROADCAST_NAMESPACE + "IAuthenticationComponentAPI#ACTION_SECONDARY_LOGIN_SETUP_COMPLETE";
    /**
     * Extra for whether the secondary login setup workflow has been completed.
     */
    String EXTRA_SECONDARY_LOGIN_SETUP_WORKFLOW_COMPLETE = "IAuthenticationComponentAPI#EXTRA_SECONDARY_LOGIN_SETUP_WORKFLOW_COMPLETE";

    /**
     * Flag for when patient accesses are updated.
     */
    String ACTION_PATIENT_ACCESSES_UPDATED = "patientAccessesUpdated";

    /**
     * Load status of the feature access for a patient.
     */
    enum FeatureLoadStatus {
        /**
         * Unknown indicates that the patient feature access could not be determined.
         */
        @SerializedName("0")
        UNKNOWN,

        /**
         * FullyLoaded indicates that every feature is accessible
         */
        @SerializedName("1")
        FULLY_LOADED,

        /**
         * PartiallyLoaded indicates that some features are accessible
         */
        @SerializedName("2")
        PARTIALLY_LOADED,

        /**
         * Loading indicates that the complete feature access is not yet known, it's still loading.
         */
        @SerializedName("3")
        LOADING,

        /**
         * Failed indicates that the full feature access was not able to be loaded.
         */
        @SerializedName("4")
        FAILED;

        public static FeatureLoadStatus fromValue(int value) {
            for (FeatureLoadStatus fls : values()) {
                if (fls.ordinal() == value) {
                    return fls;
                }
            }

            // Any value outside 0 through 4, such as -1 or 5, maps to UNKNOWN instead of throwing
            // or returning null.
            return UNKNOWN;
        }
    }

    /**
     * Broadcast action for when the demo mode setting changes.
     */
    String ACTION_DEMO_MODE_CHANGED = BROADCAST_NAMESPACE + "IAuthenticationComponentAPI#ACTION_DEMO_MODE_CHANGED";
    /**
     * Broadcast action for when the review mode setting changes.
     */
    String ACTION_APP_REVIEW_MODE_CHANGED = BROADCAST_NAMESPACE + "IAuthenticationComponentAPI#ACTION_APP_REVIEW_MODE_CHANGED";
    /**
     * Broadcast action for when the custom server status changes.
     */
    String ACTION_CUSTOM_SERVER_STATUS_CHANGED = BROADCAST_NAMESPACE + "IAuthenticationComponentAPI#ACTION_CUSTOM_SERVER_STATUS_CHANGED";

    /**
     * Broadcast action for login events.
     */
    String ACTION_LOGIN_EVENT = BROADCAST_NAMESPACE + "IAuthenticationComponentAPI#ACTION_LOGIN_EVENT";

    /**
     * Extra for the org ID selected on org selection.
     */
    String EXTRA_ORG_SELECT_ORG_ID = "IAuthenticationComponentAPI#EXTRA_ORG_SELECT_ORG_ID";
    String EXTRA_WARN_UPON_SWITCHING = "IAuthenticationComponentAPI#EXTRA_WARN_UPON_SWITCHING";
    /**
     * Unlike most extras here, these keys carry no "IAuthenticationComponentAPI#" prefix. They are
     * bare strings and must match the exact text wherever the extras are read.
     */
    String EXTRA_PENDING_ORG_SELECT_DEEPLINK = "PendingOrgSelectDeeplink";

    String EXTRA_AUTO_START_ORG_ID = "OrgSelected";
    String EXTRA_AUTO_START_ORG_SELECTION = "OrgSelectionScreen";
    String EXTRA_AUTO_START_SIGN_UP = "SignUp";

    String CUSTOM_SERVER_ORGID = "CUSTOMSERVERORGID";

    /**
     * Two distinct codes, 10000 and 10001, well apart from Android's standard result codes
     * RESULT_OK (-1), RESULT_CANCELED (0) and RESULT_FIRST_USER (1).
     */
    int RESULT_CONTINUE_LOGIN = 10000;
    int RESULT_FORCE_LOGOUT = 10001;

    /**
     * Intent extra for whether a custom server is enabled. Stored in the intent from
     * {@link #ACTION_CUSTOM_SERVER_STATUS_CHANGED}.
     */
    String EXTRA_CUSTOM_SERVER_STATUS = "IAuthenticationComponentAPI#EXTRA_CUSTOM_SERVER_STATUS";

    /**
     * The key values drop the "_KEY" suffix that the constant names carry. For example,
     * EXTRA_POST_SIGNUP_AUTH_TOKEN_KEY holds
     * "IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_TOKEN".
     */
    String EXTRA_POST_SIGNUP_AUTH_ORG_ID_KEY = "IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_ORG_ID";
    String EXTRA_POST_SIGNUP_AUTH_TOKEN_KEY = "IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_TOKEN";
    String EXTRA_POST_SIGNUP_AUTH_DEEP_LINK_URL_KEY = "IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_DEEP_LINK_URL";
    /**
     * Written as a literal rather than built from BROADCAST_NAMESPACE. It equals
     * BROADCAST_NAMESPACE + "POST_SIGNUP_AUTH", without the "IAuthenticationComponentAPI#" part
     * the other actions use. Changing BROADCAST_NAMESPACE would not change this value.
     */
    String POST_SIGNUP_AUTH_BROADCAST = "com.brivitra.patientengagement.authentication.broadcast.POST_SIGNUP_AUTH";

    /**
     * Extra for whether the two-factor authentication workflow has completed.
     */
    String EXTRA_TWO_FACTOR_WORKFLOW_COMPLETE = "IAuthenticationComponentAPI#EXTRA_TWO_FACTOR_WORKFLOW_COMPLETE";

    /**
     * Broadcast action for when the two factor workflow is complete.
     */
    String ACTION_TWO_FACTOR_COMPLETE = BROADCAST_NAMESPACE + "IAuthenticationComponentAPI#ACTION_TWO_FACTOR_COMPLETE";

    /**
     * Broadcast action for when a pre-login deep link has been registered.
     */
    String ACTION_PRELOGIN_DEEPLINK_REGISTERED = BROADCAST_NAMESPACE + "IAuthenticationComponentAPI#PRELOGIN_DEEPLINK_REGISTERED";

    /**
     * Action to execute a pended deep link.
     */
    String ACTION_EXECUTE_PENDED_DEEPLINK = "executePendedDeepLink";

    /**
     * @return The {@link IPETheme} to be used before logging in.
     */
    IPETheme getCurrentPreLoginTheme();

    /**
     * @return The favorited {@link IPEPhonebookEntry} organizations.
     */
    List<IPEPhonebookEntry> getFavoritedOrgs();

    /**
     * Execute the org selection deep link.
     *
     * @param activityContext The current activity context this should be called from
     * @param launchURL       The URL to execute from the org selection screen
     */
    void executeOrgSelectDeeplink(Context activityContext, String launchURL);


    /**
     * Gets the current feature access information.
     *
     * @param context                       A Context from an Activity
     */
    void getCurrentFeatureAccessInformation(Context context);

    /**
     * @param patientId the patient to get the status for
     * @return the {@link FeatureLoadStatus} for the given patient
     */
    FeatureLoadStatus getFeatureLoadStatusForPatient(String patientId);

    /**
     * Gets the saml token
     *
     * @return the saml token
     */
    String getSamlToken();

    /**
     * Gets the full feature access information.
     *
     * @param context    A Context from an Activity.
     * @param onComplete Called with the result of the request
     */
    void getFullFeatureAccessInformation(Context context, Consumer<Boolean> onComplete);

    /**
     * set the favs
     *
     * @param favs the favorites to set
     */
    void setFavoritedOrgs(List<IPEPhonebookEntry> favs);

    /**
     * @return if biometrics are available.
     */
    boolean isBiometricAvailable(Context context);

    /**
     * Creates an intent to set up two-factor for a user.
     *
     * @param currentContext             Context
     * @param userContext              User context
     * @param twoFactorInformation two factor information stored from {@link #loadTwoFactorInformation(UserContext, OnWebServiceCompleteListener, OnWebServiceErrorListener)}.
     * @return intent for two factor enrollment
     */
    Intent getIntentForTwoFactorEnrollment(Context currentContext, UserContext userContext, ITwoFactorInformation twoFactorInformation);

    //region Meta data

    /**
     * Downloads the two factor information for a user.
     *
     * @param userContext    User context
     * @param onComplete           Called if the request completes successfully
     * @param onWebServiceError    Called if the request errors
     */
    void loadTwoFactorInformation(UserContext userContext, OnWebServiceCompleteListener<ITwoFactorInformation> onComplete, OnWebServiceErrorListener onWebServiceError);

    //endregion

    //region Two Factor Authentication

    /**
     * Creates and returns (rather than starts) an intent for two-factor authentication for a user.
     *
     * @param currentContext             Context
     * @param userContext              User context
     * @param twoFactorInformation two factor information stored from {@link #loadTwoFactorInformation(UserContext, OnWebServiceCompleteListener, OnWebServiceErrorListener)}.
     * @return intent for two factor authentication
     */
    Intent getIntentForTwoFactorAuthentication(Context currentContext, UserContext userContext, ITwoFactorInformation twoFactorInformation);

    /**
     * Creates a new fragment for onboarding two-factor authentication.
     *
     * @param userContext    User context
     * @return A fragment which can be embedded into an activity to let the user onboard two-factor authentication.
     */
    Fragment getFragmentForTwoFactorOnboarding(UserContext userContext, ITwoFactorInformation twoFactorInformation);

    /**
     * Creates a new fragment for opting in to two-factor authentication.
     *
     * @param userContext  User context
     * @param orgId        The organization ID
     * @return A fragment which can be embedded into an activity to let the user opt in to two-factor authentication.
     */
    Fragment getFragmentForTwoFactorOptIn(UserContext userContext, String orgId);

    /**
     * Creates a new fragment for opting in to two-factor authentication.
     *
     * @param userContext    User context
     * @return A fragment which can be embedded into an activity to let the user opt in to two-factor authentication.
     */
    Fragment getFragmentForTwoFactorOptIn(UserContext userContext, ITwoFactorInformation twoFactorInformation);

    boolean supportsTwoFactorOptIn(UserContext userContext);

    /**
     * Account info for each MFA setting.
     * @param showOption Boolean that determines whether or not to show the option
     * @param userEnabled Boolean that represents if this MFA option is enabled.
     * @param allowToggle Boolean that determines whether or not to allow a user to toggle this option.
     */
    record TwoFactorAccountSettingInfo (boolean showOption, boolean userEnabled, boolean allowToggle){}

    /**
     * Interface for storing two factor information for a user.
     */
    interface ITwoFactorInformation extends Serializable {

        /**
         * @return <b>true</b> if the user is opted in to two-factor; <b>false</b> otherwise
         */
        boolean isOptedIn();

        /**
         * @return <b>true</b> if email delivery is configured
         */
        boolean isEmailDeliveryConfigured();

        /**
         * @return <b>true</b> if SMS delivery is configured
         */
        boolean isSMSDeliveryConfigured();

        /**
         * @return <b>true</b> if opt in is allowed
         */
        boolean allowOptIn();

        /**
         * @return <b>true</b> if two-factor is required; <b>false</b> otherwise
         */
        boolean isTwoFactorRequired();

        /**
         * @return <b>true</b> if the user is opted in to TOTP
         */
        boolean isOptedInTOTP();

        /**
         * @return <b>true</b> if TOTP opt in is allowed; <b>false</b> otherwise
         */
        boolean allowOptInTOTP();

        /**
         * @return The info for managing TOTP multi-factor
         */
        TwoFactorAccountSettingInfo getTotpAccountSettingsInfo();
        /**
         * @return The info for managing SMS and email multi-factor
         */
        TwoFactorAccountSettingInfo getSmsEmailAccountSettingsInfo();
    }

    //endregion

    //region Creating and Getting RestrictedAccessTokens

    /**
     * Creates a Restricted Access Token with the specified {@link RestrictedAccessTokenType}
     *
     * @param context                    A Context
     * @param userContext              The current user context
     * @param restrictedAccessTokenType The type of token to create
     * @param seedOrgId                 The seed organization ID
     * @param listener                  The listener
     */
    void createRestrictedAccessToken(Context context, UserContext userContext, RestrictedAccessTokenType restrictedAccessTokenType, String seedOrgId, ICreateRestrictedAccessTokenListener listener);

    /**
     * Recreates a Restricted Access token if needed.
     *
     * @param context                    A Context
     * @param userContext              The current user context
     * @param restrictedAccessTokenType The type of token to recreate
     * @param seedOrgId                 The seed organization ID
     * @param listener                  The listener
     */
    void recreateRestrictedAccessTokenIfNeeded(Context context, UserContext userContext, RestrictedAccessTokenType restrictedAccessTokenType, String seedOrgId, ICreateRestrictedAccessTokenListener listener);

    /**
     * @return {@link IRestrictedAccessToken} object for the given type
     */
    IRestrictedAccessToken getRestrictedAccessToken(RestrictedAccessTokenType restrictedAccessTokenType);

    /**
     * Gets a value indicating whether or not there is Restricted Access Token available.
     *
     * @return true if there is Restricted Access Token available otherwise false
     */
    boolean hasRestrictedAccessToken(RestrictedAccessTokenType tokenType, String organizationId);

    //endregion

    //region Login with Restricted Access Tokens

    /**
     * Logs in using the restricted access token for the type passed in
     * @param context The calling context
     * @param tokenType The type of token use to login
     * @param entry The phonebook entry to log in to
     * @param theme The theme to use
     * @param listener Callback for the login result
     */
    void loginWithRestrictedAccessToken(Context context, RestrictedAccessTokenType tokenType, IPEPhonebookEntry entry, IPETheme theme, IRestrictedAccessTokenLoginListener listener);

    /**
     * @return {@link IPEOrganization} of the current restricted access session
     */
    IPEOrganization getCurrentRestrictedAccessOrganization();

    void clearCurrentRestrictedAccessSession();

    boolean hasCurrentRestrictedAccessSession();

    /**
     * Removes the stored token of the given type from the device only, and takes no user context.
     */
    void removeRestrictedAccessTokenFromDevice(RestrictedAccessTokenType tokenType);

    /**
     * Unlike the device-only removal above, this variant also takes a UserContext.
     */
    void removeRestrictedAccessTokenFromDeviceAndServer(RestrictedAccessTokenType tokenType, UserContext userContext);

    //endregion

    //region Custom Serialization and Enums
    /**
     * Types of IDs that can be used to identify a patient.
     */
    enum IDType {
        /**
         * Unknown indicates an unknown ID type.
         */
        @SerializedName("0")
        UNKNOWN,

        /**
         * Internal ID
         */
        @SerializedName("1")
        INTERNAL_ID,

        /**
         * CID
         */
        @SerializedName("2")
        CID,

        /**
         * None indicates that no ID is used
         */
        @SerializedName("3")
        NONE,

        /**
         * REL ID
         */
        @SerializedName("4")
        REL_ID;

        public static IDType fromValue(int value) {
            for (IDType ift : values()) {
                if (ift.ordinal() == value) {
                    return ift;
                }
            }

            return UNKNOWN;
        }
    }
    //endregion

    //region Utils

    /**
     * Callback when creating the Restricted Access Token.
     */
    interface ICreateRestrictedAccessTokenListener {
        /**
         * Called after successfully creating the restricted access token.
         */
        void onSuccess();

        /**
         * Called when there was an error creating the token.
         *
         * @param errorMessage An error message.
         */
        void onError(String errorMessage);
    }

    /**
     * Callback for Logging in with restricted access tokens
     */
    interface IRestrictedAccessTokenLoginListener {
        /**
         * Callback with the logged in {@link PatientContext}
         * @param patientContext the new patient's context
         */
        void onLogin(@Nullable PatientContext patientContext);

        /**
         * Callback for an error.
         * @param errorMessage An error message.
         */
        void onError(String errorMessage);
    }

    /**
     * A model that stores Restricted Access Token information.
     */
    interface IRestrictedAccessToken {
        /**
         * @return <b>true</b> if the token has values
         */
        boolean hasValues();

        /**
         * @return the type of the token
         */
        RestrictedAccessTokenType getTokenType();

        /**
         * @return the username for which the Restricted Access Token was requested
         */
        String getUsername();

        /**
         * @return the organization id for which the Restricted Access Token was requested
         */
        String getOrgId();
    }

    /**
     * Restricted Access Token types
     */
    enum RestrictedAccessTokenType {
        @SerializedName("2")
        PreloginCovidStatus(2);

        /**
         * Numeric value that does not depend on declaration order; fromValue looks up by this, not
         * by ordinal().
         */
        private final int _value;

        RestrictedAccessTokenType(int value) {
            this._value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Returns the {@link IAuthenticationComponentAPI.RestrictedAccessTokenType} that has a specific value
         * @param value The value to be searched for
         * @return The {@link IAuthenticationComponentAPI.RestrictedAccessTokenType} that has a specific value, or null if none
         */
        public static RestrictedAccessTokenType fromValue(int value) {
            // fromValue(2) returns PreloginCovidStatus.
            for (RestrictedAccessTokenType rtt : values()) {
                if (rtt.getValue() == value) {
                    return rtt;
                }
            }
            // Returns null, not a fallback constant like the other enums here. fromValue(0) is
            // null even though PreloginCovidStatus has ordinal 0, so callers must check for null.
            return null;
        }
    }
    //endregion

    /**
     * A request to be logged in to a specific phonebook entry.
     */
    class LoginRequest {
        /**
         * The type of authentication to be used during login.
         */
        public enum AuthType {
            /**
             * Log in with a password.
             */
            PASSWORD,
            /**
             * Log in with a device token.
             */
            DEVICE_TOKEN,
            /**
             * Log in with a token.
             */
            TOKEN,
            /**
             * Log in with an oauth token.
             */
            OAUTH_TOKEN
        }

        /**
         * Login parameters for one phonebook entry. Every final field is set once by the
         * six-argument constructor, which the other constructors delegate to.
         */
        private final IPEPhonebookEntry _phonebookEntry;
        private final String _username;
        private final String _authValue;
        private final AuthType _authType;
        private final boolean _authValueEncrypted;
        private final boolean _saveUsername;
        /**
         * No constructor here assigns this, so shouldRetrieveRemoteSubjects returns false for
         * every request they build.
         */
        private boolean _retrieveRemoteSubjects;
        /**
         * Starts empty so getSecondaryLoginMethod never returns null; only the seven-argument
         * constructor fills it.
         */
        private Optional<IMyChartRefComponentAPI.SecondaryLoginMethod> _secondaryLoginMethod = Optional.empty();

        /**
         * Constructs a new LoginRequest.
         *
         * @param phonebookEntry      The phonebook entry to log in to
         * @param username            The username of the login account
         * @param authValue           The authentication value
         * @param authType            The authentication type
         * @param authValueEncrypted  Whether the {@code authValue} is already encrypted.
         * @param saveUsername        Save the username upon successful authentication
         * @param secondaryLoginMethod The method of secondary authentication.
         */
        public LoginRequest(@NonNull IPEPhonebookEntry phonebookEntry,
                            String username,
                            String authValue,
                            AuthType authType,
                            boolean authValueEncrypted,
                            boolean saveUsername,
                            @NonNull IMyChartRefComponentAPI.SecondaryLoginMethod secondaryLoginMethod) {
            // Java requires the this(...) call to come first, and it sets every final field; the
            // Optional is filled afterwards. Optional.of throws NullPointerException if
            // secondaryLoginMethod is null.
            this(phonebookEntry, username, authValue, authType, authValueEncrypted, saveUsername);
            this._secondaryLoginMethod = Optional.of(secondaryLoginMethod);
        }

        /**
         * Constructs a new LoginRequest.
         *
         * @param phonebookEntry The phonebook entry to log in to
         * @param username       The username of the login account
         * @param authValue      The authentication value
         * @param authType       The authentication type
         * @param authValuEncrypted Whether the {@code authValue} is already encrypted.
         * @param saveUsername   Save the username upon successful authentication
         */
        public LoginRequest(@NonNull IPEPhonebookEntry phonebookEntry,
                            @NonNull String username,
                            @NonNull String authValue,
                            @NonNull AuthType authType,
                            boolean authValuEncrypted,
                            boolean saveUsername) {
            // Values are stored exactly as passed. No encryption happens here; authValuEncrypted
            // only records whether the caller already encrypted authValue.
            this._phonebookEntry = phonebookEntry;
            this._username = username;
            this._authValue = authValue;
            this._authType = authType;
            this._authValueEncrypted = authValuEncrypted;
            this._saveUsername = saveUsername;
        }

        /**
         * Constructs a new LoginRequest that does not save the username.
         *
         * @param phonebookEntry The phonebook entry to log in to
         * @param username       The username of the login account
         * @param authValue      The authentication value
         * @param authType       The authentication type
         * @param authValueEncrypted Whether the {@code authValue} is already encrypted.
         */
        public LoginRequest(@NonNull IPEPhonebookEntry phonebookEntry,
                            @NonNull String username,
                            @NonNull String authValue,
                            @NonNull AuthType authType,
                            boolean authValueEncrypted) {
            // saveUsername is fixed to false, so shouldRememberUsername reports false.
            this(phonebookEntry, username, authValue, authType, authValueEncrypted, false);
        }

        /**
         * @return The {@link IPEPhonebookEntry} that will be logged into.
         */
        public IPEPhonebookEntry getPhonebookEntry() {
            return _phonebookEntry;
        }

        /**
         * @return The {@link AuthType} of this login request.
         */
        public AuthType getAuthType() {
            return _authType;
        }

        /**
         * @return The username this {@link LoginRequest} is trying to log in to.
         */
        public String getUsername() {
            return _username;
        }

        /**
         * @return The password or token of this login request.
         */
        public String getAuthValue() {
            // Holds a password or a token, depending on getAuthType, exactly as the caller gave
            // it. Check isAuthValueEncrypted before treating it as plain text.
            return _authValue;
        }

        /**
         * @return true iff auth value is encrypted.
         */
        public boolean isAuthValueEncrypted() {
            return _authValueEncrypted;
        }

        /**
         * @return true iff username should be saved after a successful login.
         */
        public boolean shouldRememberUsername() {
            return _saveUsername;
        }

        /**
         * @return true iff remote subjects should be retrieved
         */
        public boolean shouldRetrieveRemoteSubjects() {
            return _retrieveRemoteSubjects;
        }

        /**
         * Empty rather than null when no secondary method was given.
         */
        public Optional<IMyChartRefComponentAPI.SecondaryLoginMethod> getSecondaryLoginMethod() {
            return _secondaryLoginMethod;
        }
    }
}
