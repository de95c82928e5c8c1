/*
 * Serves the authentication component's API to the rest of the app: it builds fragments and
 * intents for two-factor onboarding, opt-in and verification, refreshes the signed-in user's
 * patient access list, and manages restricted-access device tokens and the session they open. Most
 * methods first look up peer component APIs through ComponentAPIProvider and the
 * IAuthenticationComponentHostingApplication singleton, and return early, often reporting false or
 * an error to a callback, when one is absent. Token methods keep the stored token in
 * RestrictedAccessTokenStore and the live session and theme in RestrictedAccessSessionManager, and
 * the token login reuses a live session before calling the login service. Web service calls are
 * asynchronous, so results arrive only through the listeners attached before run(). State kept
 * here is the per-instance favorites list and a static pre-login theme.
 */
package com.brivitra.patientengagement.authentication;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.activities.TwoFactorAuthenticationActivity;
import com.brivitra.patientengagement.authentication.activities.TwoFactorEnrollmentActivity;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.fragments.TwoFactorOnboardingFragment;
import com.brivitra.patientengagement.authentication.fragments.TwoFactorOptInFragment;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.authentication.login.utilities.GeneratedLoginWebServiceAPI;
import com.brivitra.patientengagement.authentication.login.utilities.LoginResultCode;
import com.brivitra.patientengagement.authentication.login.utilities.LoginWebServiceAPI;
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager;
import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager;
import com.brivitra.patientengagement.authentication.models.GetRestrictedAccessTokenResponse;
import com.brivitra.patientengagement.authentication.models.RemoveRestrictedAccessTokensResponse;
import com.brivitra.patientengagement.authentication.models.RestrictedAccessPatientContext;
import com.brivitra.patientengagement.authentication.models.RestrictedAccessToken;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.utilities.RestrictedAccessSessionManager;
import com.brivitra.patientengagement.authentication.utilities.RestrictedAccessTokenStore;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * The favorites list belongs to each instance, while the pre-login theme is static, so every
 * instance reports whatever setCurrentPreLoginTheme stored last.
 */
public class AuthenticationComponentAPI implements IAuthenticationComponentAPI {
    /**
     * Null until setFavoritedOrgs is called; the list passed in is stored and later returned by
     * reference, so changes the caller makes to it show through getFavoritedOrgs.
     */
    private List<IPEPhonebookEntry> _favoriteOrgs;
    /**
     * Mode name that getFragmentForTwoFactorOptIn(UserContext, String) passes to the web view
     * arguments together with the deeplink parameter.
     */
    private static final String EpicHttpMode = "handleepichttp";
    /**
     * Returns the identifier of the first user in the current organization context, or null when
     * there is no context, the user list is null or empty, or the first entry is null; the patient
     * access listeners call it to tell whether the user changed while a request was in flight.
     */
    private String getCurrentUserId() {
        OrganizationContext organizationContext = ContextProvider.get().getContext();
        if(organizationContext == null || organizationContext.getUsers() == null || organizationContext.getUsers().isEmpty())
        {
            return null;
        }

        IPEUser user = organizationContext.getUsers().get(0);
        if(user != null)
        {
            return user.getIdentifier();
        }
       return null;
    }
    /**
     * Does nothing unless all three components are registered; a loaded theme replaces the one
     * loginWithRestrictedAccessToken stored just before calling this, and a failure leaves that
     * earlier theme in place.
     */
    private void loadThemeAsync(IPEPhonebookEntry phonebookEntry) {
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        IAuthenticationComponentHostingApplication authenticationComponentHostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        if(myChartRefComponentAPI != null && authenticationComponentHostingApplication != null && applicationComponentAPI != null) {
            IAuthenticationComponentHostingApplication.IThemeListener themeListener = new IAuthenticationComponentHostingApplication.IThemeListener() {
                @Override
                public void onThemeLoaded(IPETheme newTheme) {
                    RestrictedAccessSessionManager.getInstance().setTheme(newTheme);
                }

                @Override
                public void onThemeFailed() {

                }
            };
            // An entry with no website branding URL is passed as unsupported, for example a null
            // URL gives false.
            boolean isSupported = phonebookEntry.getWebsiteBrandingUrl() != null;
            authenticationComponentHostingApplication.loadLegacyThemeForServer(phonebookEntry, isSupported,
                    applicationComponentAPI.getCommandLocale().getCommandCode(), themeListener);
        }
    }

    //region API Methods

    @Override
    public Fragment getFragmentForTwoFactorOnboarding(UserContext context, ITwoFactorInformation information) {
        // Other ITwoFactorInformation implementations are passed on as null rather than rejected,
        // unlike the opt-in, authentication and enrollment methods, which return null for them.
        TwoFactorInformation twoFactorInformation = information instanceof TwoFactorInformation ? (TwoFactorInformation)information : null;
        return TwoFactorOnboardingFragment.newInstance(context, TwoFactorWorkflow.OPT_IN, twoFactorInformation);
    }

    @Override
    public Fragment getFragmentForTwoFactorOptIn(UserContext context,
                                                 ITwoFactorInformation information) {
        if (!(information instanceof TwoFactorInformation)) {
            return null;
        }

        // A user already opted in gets the opt-out workflow; anyone else gets opt-in.
        TwoFactorWorkflow workflow = information.isOptedIn() ? TwoFactorWorkflow.OPT_OUT : TwoFactorWorkflow.OPT_IN;
        return TwoFactorOptInFragment.newInstance(context, (TwoFactorInformation)information, workflow);
    }

    @Override
    public boolean supportsTwoFactorOptIn(UserContext context) {
        // With no context or organization the feature is reported unsupported instead of failing.
        if(context == null || context.getOrganization() == null) {
            return false;
        }

        return context.getOrganization().isFeatureAvailable(SupportedFeature.TWO_FACTOR_OPT_IN);
    }

    @Override
    public IPEOrganization getCurrentRestrictedAccessOrganization() {
        return RestrictedAccessSessionManager.getInstance().getCurrentOrganization();
    }

    @Override
    public IPETheme getCurrentPreLoginTheme() {
        // Null until setCurrentPreLoginTheme has been called by some caller.
        return currentPreLoginTheme;
    }

    @Override
    public IAuthenticationComponentAPI.FeatureLoadStatus getFeatureLoadStatusForPatient(
            String patientIdentifier) {
        IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        // Without a hosting application the status cannot be read, so UNKNOWN is returned.
        if(hostingApplication == null) {
            return FeatureLoadStatus.UNKNOWN;
        }
        return hostingApplication.getFeatureLoadStatusForPatient(patientIdentifier);
    }

    @Override
    public boolean isBiometricAvailable(Context context) {
        return BiometricUtils.isBiometricAvailable(context);
    }

    @Override
    public Fragment getFragmentForTwoFactorOptIn(
            UserContext context, String deeplinkData) {
        // Stays null when the user context has no user or no patient, and the web view is then
        // built without a patient; the UserContext itself must not be null, since getUser() is
        // called on it.
        PatientContext patientContext = null;

        if(context.getUser() != null && context.getUser().getPatient() != null) {
            IPEPatient patient = context.getUser().getPatient();
            IPEUser user = context.getUser();
            IPEOrganization organization = context.getOrganization();

            patientContext = ContextProvider.get().getContext(organization,user,patient);
        }
        // The deeplink data travels as the single parameter named "epichttp", paired with the
        // EpicHttpMode constant in the arguments below.
        Parameter parameter = new Parameter("epichttp", deeplinkData);

        MyChartWebArgs myChartWebArgs = new MyChartWebArgs(context, patientContext, EpicHttpMode, Collections.singletonList(parameter));

        return MyChartWebViewFragment.newInstance(myChartWebArgs,new EpicHttpWebViewListener(), null, MyChartWebViewFragment.ButtonStyle.CLOSE);
    }

    @Override
    public void getFullFeatureAccessInformation(final Context context, final Consumer<Boolean> consumer) {
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IApplicationComponentAPI applicationComponentAPI =  ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        final IAuthenticationComponentHostingApplication authenticationComponentHostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        if (myChartRefComponentAPI == null || applicationComponentAPI == null || authenticationComponentHostingApplication == null) {
            if(consumer != null) {
                consumer.accept(false);
            }
            return;
        }

        OrganizationContext organizationContext = ContextProvider.get().getContext();
        if(organizationContext == null || organizationContext.getUsers() == null || organizationContext.getUsers().isEmpty() || organizationContext.getOrganization() == null) {
            if(consumer != null) {
                consumer.accept(false);
            }
            return;
        }

        // The first user in the organization context is the one whose patient accesses are
        // requested.
        final UserContext userContext = ContextProvider.get().getContext(organizationContext.getOrganization(), organizationContext.getUsers().get(0));
        if(userContext == null) {
            if(consumer != null) {
                consumer.accept(false);
            }
            return;
        }

        // The request runs only when the organization supports patient access updates and the
        // IMyChartRefComponentAPI reports a dynamic patient access list; otherwise the consumer
        // gets false.
        if(organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_ACCESS_UPDATES) && myChartRefComponentAPI.hasDynamicPatientAccessList(context)) {
            IPEUser user = userContext.getUser();
            // A missing user is replaced by a fixed string that the callbacks' own fallback never
            // equals; for example, a null user here and a null user later give "preServiceUserId"
            // against "postServiceUserId", so the callback returns without notifying anyone.
            final String preServiceUserId = user != null ? user.getIdentifier() : "preServiceUserId";
            boolean proxyAccessSupported = organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.REMOTE_PROXY_ACCESS);
            IWebService<GetPatientAccessesResponse> patientAccessWebService;
            // A final copy so the anonymous error listener can read the flag.
            final boolean finalProxyAccessSupported = proxyAccessSupported;

            // With remote proxy access the fully featured list is requested; otherwise
            // getPatientAccesses is called with the flags true and false.
            if(proxyAccessSupported) {
                patientAccessWebService = GeneratedLoginWebServiceAPI.getApi().getFullyFeaturedPatientAccesses(userContext);
            } else {
                patientAccessWebService = GeneratedLoginWebServiceAPI.getApi().getPatientAccesses(userContext, true, false);
            }

            patientAccessWebService.setCompleteListener(new OnWebServiceCompleteListener<GetPatientAccessesResponse>() {
                @Override
                public void onWebServiceComplete(GetPatientAccessesResponse response) {
                    String currentUserId = getCurrentUserId();
                    final String postServiceUserId = currentUserId != null ? currentUserId : "postServiceUserId";
                    // The user has changed since the request was made
                    if (!Objects.equals(preServiceUserId, postServiceUserId)) {
                        return;
                    }

                    // The hosting application takes the new patient list before every feature is
                    // marked done, and only then is the consumer told of success.
                    authenticationComponentHostingApplication.onPatientsUpdated(response, context);
                    authenticationComponentHostingApplication.setAllFeaturesAsDone();
                    if (consumer != null) {
                        consumer.accept(true);
                    }
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException exception) {
                    String currentUserId = getCurrentUserId();
                    final String postServiceUserId = currentUserId != null ? currentUserId : "postServiceUserId";
                    // The user has changed since the request was made
                    if (!Objects.equals(preServiceUserId, postServiceUserId)) {
                        return;
                    }

                    // On error, features are marked done only in the proxy-access case; in the
                    // other case their state is left alone, and the consumer gets false either
                    // way.
                    if (finalProxyAccessSupported) {
                        authenticationComponentHostingApplication.setAllFeaturesAsDone();
                    }

                    if (consumer != null) {
                        consumer.accept(false);
                    }
                }
            }).run();
        } else {
            if(consumer != null) {
                consumer.accept(false);
            }
        }
    }

    @Override
    public void getCurrentFeatureAccessInformation(final Context context) {
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IApplicationComponentAPI applicationComponentAPI =  ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        final IAuthenticationComponentHostingApplication authenticationComponentHostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        if (myChartRefComponentAPI == null || applicationComponentAPI == null || authenticationComponentHostingApplication == null) {
            return;
        }

        OrganizationContext organizationContext = ContextProvider.get().getContext();
        if(organizationContext == null || organizationContext.getUsers() == null || organizationContext.getUsers().isEmpty() || organizationContext.getOrganization() == null) {
            return;
        }

        UserContext userContext = ContextProvider.get().getContext(organizationContext.getOrganization(), organizationContext.getUsers().get(0));
        if(userContext == null) {
            return;
        }

        if(!organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_ACCESS_UPDATES)) {
            return;
        }

        // The third argument carries whether the organization supports remote proxy access; only a
        // completion listener is attached, so the hosting application hears only of successful
        // responses.
        GeneratedLoginWebServiceAPI.getApi().getPatientAccesses(userContext, true, organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.REMOTE_PROXY_ACCESS)).setCompleteListener(new OnWebServiceCompleteListener<GetPatientAccessesResponse>() {
            @Override
            public void onWebServiceComplete(GetPatientAccessesResponse response) {
                authenticationComponentHostingApplication.onPatientsUpdated(response, context);
            }
        }).run();
    }

    @Override
    public void executeOrgSelectDeeplink(Context context, String orgId) {
        // Builds the deeplink as prefix + org-select feature string + "?" + org id parameter name
        // + "=" + orgId, inserting orgId as given; for an orgId of 42 the string ends in "=42".
        // The null argument is passed where handleDeeplink takes its second parameter.
        PreloginDeeplinkManager.handleDeeplink(context, null, PreloginDeeplinkManager.EpicHttpPrefix + DeepLinkFeatureIdentifier.ORG_SELECT.getFeatureString() + "?" + PreloginDeeplinkManager.OrgIdParameter + "=" + orgId);
    }


    @Override
    public List<IPEPhonebookEntry> getFavoritedOrgs() {
        // A fresh empty list is returned each time and not stored, so items added to it are not
        // kept.
        if(_favoriteOrgs == null) {
            return new ArrayList<>();
        }

        return _favoriteOrgs;
    }

    @Override
    public void setFavoritedOrgs(List<IPEPhonebookEntry> favoriteOrgs) {
        _favoriteOrgs = favoriteOrgs;
    }

    @Override
    public Intent getIntentForTwoFactorAuthentication(Context context,
                                                      UserContext userContext,
                                                      ITwoFactorInformation information) {
        // Only the concrete TwoFactorInformation can be handed to the activity, so any other
        // implementation yields no intent.
        if (!(information instanceof TwoFactorInformation)) {
            return null;
        }

        return TwoFactorAuthenticationActivity.makeIntent(context, userContext, (TwoFactorInformation)information);
    }

    @Override
    public Intent getIntentForTwoFactorEnrollment(Context context,
                                                  UserContext userContext,
                                                  ITwoFactorInformation information) {
        // Same rule as the authentication intent: a non-concrete information object gives null.
        if (!(information instanceof TwoFactorInformation)) {
            return null;
        }

        return TwoFactorEnrollmentActivity.makeIntent(context, userContext, (TwoFactorInformation)information);
    }

    @Override
    public void loadTwoFactorInformation(UserContext userContext,
                                         final OnWebServiceCompleteListener<ITwoFactorInformation> successListener,
                                         final OnWebServiceErrorListener errorListener) {
        // Requests the two-factor information with the flag false and the UNKNOWN workflow; the
        // caller's listeners are attached before run() so neither outcome is missed.
        IWebService service = AuthenticationWebServiceFactory.getInstance().getTwoFactorInformation(userContext, false, TwoFactorWorkflow.UNKNOWN);
        service.setCompleteListener(successListener);
        service.setErrorListener(errorListener);
        service.run();
    }

    @Override
    public boolean hasCurrentRestrictedAccessSession() {
        // A session counts as present whenever a patient context exists, whether or not its user
        // has timed out.
        return RestrictedAccessSessionManager.getInstance().getCurrentPatientContext() != null;
    }

    @Override
    public void clearCurrentRestrictedAccessSession() {
        RestrictedAccessSessionManager.getInstance().clearSession();
    }

    /**
     * Static, so the pre-login theme is shared by every instance and outlives any single one.
     */
    private static IPETheme currentPreLoginTheme;

    @Override
    public void loginWithRestrictedAccessToken(final Context context, RestrictedAccessTokenType restrictedAccessTokenType, final IPEPhonebookEntry phonebookEntry, IPETheme theme, final IRestrictedAccessTokenLoginListener loginResponseListener) {
        // The stored token must exist, report values, and belong to the same org id as the
        // phonebook entry; otherwise the listener gets onError with a null message and no request
        // is made. The phonebook entry must not be null, since its org id is read here.
        RestrictedAccessToken restrictedAccessToken = RestrictedAccessTokenStore.getToken(restrictedAccessTokenType);
        if(restrictedAccessToken == null || !restrictedAccessToken.hasValues() || !StringUtils.isEqual(restrictedAccessToken.getOrgId(), phonebookEntry.getOrgId())) {
            loginResponseListener.onError(null);
            return;
        }

        // The passed theme is set at once so the session has one immediately; loadThemeAsync may
        // replace it later once the server theme loads.
        RestrictedAccessSessionManager.getInstance().setTheme(theme);

        loadThemeAsync(phonebookEntry);

        //Check for a valid session first before logging in
        RestrictedAccessPatientContext restrictedAccessPatientContext = RestrictedAccessSessionManager.getInstance().getCurrentPatientContext();
        // A session whose user has not timed out is reused and reported as a login without
        // contacting the server.
        if(restrictedAccessPatientContext != null && restrictedAccessPatientContext.getUser() != null && !restrictedAccessPatientContext.getUser().isTimeout()) {
            loginResponseListener.onLogin(restrictedAccessPatientContext);
            return;
        }

        // The stored username and token are sent as the credentials with the DEVICE_TOKEN
        // authentication type.
        LoginRequest loginRequest = new LoginRequest(phonebookEntry, restrictedAccessToken.getUsername(), restrictedAccessToken.getToken(), LoginRequest.AuthType.DEVICE_TOKEN, false);
        OnWebServiceCompleteListener onLoginCompleteListener = new OnWebServiceCompleteListener<AuthenticateResponse>() {
            @Override
            public void onWebServiceComplete(AuthenticateResponse resultResponse) {
                // The server's login status is mapped to a result code, and each code decides
                // whether the stored token survives.
                LoginResultCode loginResultCode = LoginResultCode.getCodeForStatus(resultResponse.getLoginStatus());
                switch(loginResultCode) {
                    case SUCCESS:
                        // Only a successful login creates a new session, tied to this phonebook
                        // entry, and that session's patient context is handed to the listener.
                        RestrictedAccessPatientContext restrictedAccessPatientContext = RestrictedAccessSessionManager.getInstance().createSession(resultResponse, phonebookEntry);
                        loginResponseListener.onLogin(restrictedAccessPatientContext);
                        break;
                    // An expired password reports its own message but keeps the stored token.
                    case PASSWORD_EXPIRED:
                        loginResponseListener.onError(context.getString(R.string.wp_rat_covid_login_error_secondary_login_password_expired));
                        break;
                    // An invalid token is removed from the device so the next attempt does not
                    // reuse it.
                    case SECONDARY_LOGIN_INVALID_AUTH_TOKEN:
                        RestrictedAccessTokenStore.removeToken(restrictedAccessTokenType);
                        loginResponseListener.onError(context.getString(R.string.wp_rat_covid_login_error_secondary_login));
                        break;
                    // A changed password also invalidates the token, so it is removed before the
                    // error is reported.
                    case SECONDARY_LOGIN_PASSWORD_CHANGED:
                        RestrictedAccessTokenStore.removeToken(restrictedAccessTokenType);
                        loginResponseListener.onError(context.getString(R.string.wp_rat_covid_login_error_secondary_login_password_changed));
                        break;
                    //All of these codes remove the stored token and report the account as inactive.
                    case USERNAME_PASSWORD_FAILED:
                    case LOGIN_INACTIVE:
                    case LOGIN_DELETED:
                    case LOGIN_EXPIRED:
                    case PROXY_ONLY:
                    case MAX_ATTEMPTS_EXCEEDED:
                    case MAX_PASSWORD_EXCEEDED_CAN_RESET:
                    case MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET:
                        RestrictedAccessTokenStore.removeToken(restrictedAccessTokenType);
                        loginResponseListener.onError(context.getString(R.string.wp_rat_covid_login_error_account_inactive));
                        break;
                    // Any other status keeps the token and reports the general login error.
                    default:
                        loginResponseListener.onError(context.getString(R.string.wp_rat_covid_login_error_general));
                        break;
                }
            }

        };

        OnWebServiceErrorListener onLoginErrorListener = new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                // A failed request keeps the stored token and reports the generic server error,
                // since no login status was received.
                loginResponseListener.onError(context.getString(R.string.wp_generic_failed_servererror));
            }
        };

        // The login listeners are handed to performLogin directly, then the service is started.
        IWebService<AuthenticateResponse> webServiceLogin = LoginWebServiceAPI.getApi().performLogin(loginRequest, onLoginCompleteListener, onLoginErrorListener);
        webServiceLogin.run();
    }

    @Override
    public void recreateRestrictedAccessTokenIfNeeded(final Context context, final UserContext userContext, final RestrictedAccessTokenType restrictedAccessTokenType, final String deviceName, final ICreateRestrictedAccessTokenListener createTokenListener) {
        IApplicationComponentAPI applicationComponentAPI =  ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if(applicationComponentAPI == null || userContext == null) {
            createTokenListener.onSuccess();
            return;
        }

        RestrictedAccessToken token = RestrictedAccessTokenStore.getToken(restrictedAccessTokenType);
        if(token == null || StringUtils.isNullOrWhiteSpace(token.getToken())) {
            createTokenListener.onSuccess();
            return;
        }

        // The removal service takes a list, here holding just the one stored token.
        List<String> tokenList = new ArrayList<>();
        tokenList.add(token.getToken());

        //The token is removed from the device's store regardless of whether the token was removed on the server.
        RestrictedAccessTokenStore.removeToken(restrictedAccessTokenType);
        // Clearing the session means no restricted-access session outlives the token removed just
        // above.
        RestrictedAccessSessionManager.getInstance().clearSession();

        // The server is told which device and which token type the token belongs to.
        IWebService removeTokenService = AuthenticationWebServiceFactory.getInstance().removeRestrictedAccessTokens(userContext, applicationComponentAPI.getDeviceUId(), tokenList, restrictedAccessTokenType.getValue());

        removeTokenService.setCompleteListener(new OnWebServiceCompleteListener<RemoveRestrictedAccessTokensResponse>() {
            @Override
            public void onWebServiceComplete(RemoveRestrictedAccessTokensResponse result) {
                //After removing the token, we attempt to create a new one.
                createRestrictedAccessToken(context, userContext, restrictedAccessTokenType, deviceName, createTokenListener);
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                // A failed removal ends the flow with its message; no new token is requested.
                createTokenListener.onError(e.getMessage());
            }
        }).run();
    }

    @Override
    public void createRestrictedAccessToken(final Context context, final UserContext userContext, final RestrictedAccessTokenType restrictedAccessTokenType, final String deviceName, final ICreateRestrictedAccessTokenListener createTokenListener) {
        IApplicationComponentAPI applicationComponentAPI =  ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if(context == null || applicationComponentAPI == null || userContext == null || userContext.getOrganization() == null) {
            createTokenListener.onError(null);
            return;
        }

        // The org id is read before the request, so the saved token is tied to the organization of
        // this user context; loginWithRestrictedAccessToken later compares it with the phonebook
        // entry's org id.
        final String orgId = userContext.getOrganization().getIdentifier();

        IWebService<GetRestrictedAccessTokenResponse> createTokenService = AuthenticationWebServiceFactory.getInstance().getRestrictedAccessToken(userContext, deviceName, restrictedAccessTokenType.getValue(), applicationComponentAPI.getApplicationId());

        createTokenService.setCompleteListener(new OnWebServiceCompleteListener<GetRestrictedAccessTokenResponse>() {
            @Override
            public void onWebServiceComplete(GetRestrictedAccessTokenResponse response) {
                // A response without a token or a user id counts as a failure with a null message,
                // and nothing is saved.
                if(response == null || response.getToken() == null || response.getUserId() == null) {
                    createTokenListener.onError(null);
                    return;
                }

                // The IMyChartRefComponentAPI must still be registered when the response arrives;
                // if not, onError is called with a null message and the token is not saved.
                IMyChartRefComponentAPI myChartRef = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
                if(myChartRef == null) {
                    createTokenListener.onError(null);
                    return;
                }

                // onSuccess is called only after the save returns; any exception from saving is
                // reported through onError with its message.
                try {
                    RestrictedAccessTokenStore.saveToken(context, restrictedAccessTokenType, response.getToken(), deviceName, orgId);
                    createTokenListener.onSuccess();
                } catch(Exception ex) {
                    createTokenListener.onError(ex.getMessage());
                }
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                createTokenListener.onError(e.getMessage());
            }
        }).run();
    }

    @Override
    public void removeRestrictedAccessTokenFromDevice(RestrictedAccessTokenType restrictedAccessTokenType) {
        // When hasRestrictedAccessToken(type, null) reports false, neither the stored token nor
        // the session is touched.
        if(!hasRestrictedAccessToken(restrictedAccessTokenType, null)) {
            return;
        }

        RestrictedAccessTokenStore.removeToken(restrictedAccessTokenType);
        RestrictedAccessSessionManager.getInstance().clearSession();
    }

    @Override
    public void removeRestrictedAccessTokenFromDeviceAndServer(RestrictedAccessTokenType restrictedAccessTokenType, UserContext userContext) {
        IApplicationComponentAPI applicationComponentAPI =  ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if(applicationComponentAPI == null || userContext == null) {
            return;
        }

        RestrictedAccessToken token = RestrictedAccessTokenStore.getToken(restrictedAccessTokenType);
        if(token == null || StringUtils.isNullOrWhiteSpace(token.getToken())) {
            return;
        }

        List<String> tokenList = new ArrayList<>();
        tokenList.add(token.getToken());

        IWebService removeTokenService = AuthenticationWebServiceFactory.getInstance().removeRestrictedAccessTokens(userContext, applicationComponentAPI.getDeviceUId(), tokenList, restrictedAccessTokenType.getValue());
        // The server call runs with no listeners, and the device copy is removed right after
        // without waiting, so the local token and session are cleared whatever the server's
        // result.
        removeTokenService.run();

        removeRestrictedAccessTokenFromDevice(restrictedAccessTokenType);
    }

    /**
     * Static setter outside the interface; the value is shared by every instance and returned by
     * getCurrentPreLoginTheme.
     */
    public static void setCurrentPreLoginTheme(IPETheme theme) {
        currentPreLoginTheme = theme;
    }

    @Override
    public boolean hasRestrictedAccessToken(RestrictedAccessTokenType restrictedAccessTokenType, String orgId) {
        // The store decides how the org id takes part in the check; this method only delegates.
        return RestrictedAccessTokenStore.hasRestrictedAccessToken(restrictedAccessTokenType, orgId);
    }

    @Override
    public IRestrictedAccessToken getRestrictedAccessToken(RestrictedAccessTokenType restrictedAccessTokenType) {
        // Returns the stored token of this type as the public interface type, as the store returns
        // it.
        return RestrictedAccessTokenStore.getToken(restrictedAccessTokenType);
    }

    @Override
    public String getSamlToken() {
        // Delegates to SamlSessionManager, which holds the token.
        return SamlSessionManager.getSamlToken();
    }

    //endregion
}
