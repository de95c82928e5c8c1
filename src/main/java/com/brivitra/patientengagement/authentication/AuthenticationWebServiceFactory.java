/*
 * Builds, but does not run, the JSON web-service calls for a signed-in user's restricted-access
 * tokens and two-step verification. Each public method asks makeService for a call aimed at one
 * named endpoint and typed to that endpoint's response class, then adds its own request
 * parameters. The caller attaches listeners and runs the call, as TwoFactorOptInFragment does with
 * setTwoFactorOptIn. The one shared instance has no fields, so every call is shaped only by the
 * UserContext passed in.
 */
package com.brivitra.patientengagement.authentication;

import android.net.Uri;

import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.GetRestrictedAccessTokenResponse;
import com.brivitra.patientengagement.authentication.models.RemoveRestrictedAccessTokensResponse;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.List;

/**
 * The authentication component's calls for a signed-in user: restricted-access tokens and
 * two-factor information.
 */
public class AuthenticationWebServiceFactory {
    /**
     * Created eagerly when the class loads and never replaced.
     */
    private static final AuthenticationWebServiceFactory _instance = new AuthenticationWebServiceFactory();

    public static AuthenticationWebServiceFactory getInstance() {
        return _instance;
    }

    /**
     * Shared set-up for every endpoint. The base URL is the signed-in user's own Interconnect URL
     * when there is a user and that URL is not blank. With no user, or a null or blank URL, it
     * falls back to the app-wide Interconnect URL. The authorization header is set only when there
     * is a user. The website-name header is set only when the organization and its website name
     * are both non-null, so a context without a user yields an unauthenticated call.
     */
    private <T> IWebService<T> makeService(UserContext userContext, String endpoint, Class<T> responseClass) {
        IWebService<T> webService = new WebService<>(true);
        String apiServerURL = userContext.getUser() != null ? userContext.getUser().getWebServiceUrl(UrlType.Interconnect) : null;
        String baseURI = StringUtils.isNullOrWhiteSpace(apiServerURL) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : apiServerURL;
        // The "_2020" suffix is glued onto the base text with no separator, so a base ending in
        // "/api" becomes "/api_2020". The endpoint is then appended after that as a further path
        // segment.
        webService.setUrl(new Uri.Builder().encodedPath(baseURI + "_2020").appendEncodedPath(endpoint).build().toString());
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
        if (userContext.getUser() != null) {
            webService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
        }
        if (userContext.getOrganization() != null && userContext.getOrganization().getWebsiteName() != null) {
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
        }
        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        // The response processor gets the response class and the user context, so the parsed
        // result arrives already typed as T.
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, responseClass, userContext));
        return webService;
    }

    public IWebService<GetRestrictedAccessTokenResponse> getRestrictedAccessToken(UserContext userContext, String deviceName, int tokenType, String applicationId) {
        IWebService<GetRestrictedAccessTokenResponse> webService = makeService(userContext, "GetRestrictedAccessToken", GetRestrictedAccessTokenResponse.class);
        webService.addParameter("DeviceName", deviceName);
        webService.addParameter("TokenType", tokenType);
        webService.addParameter("ApplicationId", applicationId);
        return webService;
    }

    /**
     * All tokens go as one list parameter, so several can be removed in a single call.
     */
    public IWebService<RemoveRestrictedAccessTokensResponse> removeRestrictedAccessTokens(UserContext userContext, String deviceId, List<String> tokens, int tokenType) {
        IWebService<RemoveRestrictedAccessTokensResponse> webService = makeService(userContext, "RemoveRestrictedAccessTokens", RemoveRestrictedAccessTokensResponse.class);
        webService.addParameter("DeviceId", deviceId);
        webService.addParameter("Tokens", tokens);
        webService.addParameter("TokenType", tokenType);
        return webService;
    }

    public IWebService<TwoFactorInformation> getTwoFactorInformation(UserContext userContext, boolean isLogin, TwoFactorWorkflow workflow) {
        IWebService<TwoFactorInformation> webService = makeService(userContext, "GetTwoFactorInformation", TwoFactorInformation.class);
        webService.addParameter("IsLogin", isLogin);
        // The workflow is sent as its constant's name, e.g. "OPT_IN". A null workflow throws a
        // NullPointerException here, before any request is made.
        webService.addParameter("Workflow", workflow.name());
        return webService;
    }

    /**
     * Turns the user's two-step verification on or off.
     */
    public IWebService<TwoFactorInformation> setTwoFactorOptIn(UserContext userContext, boolean optIn) {
        IWebService<TwoFactorInformation> webService = makeService(userContext, "SetTwoFactorOptIn", TwoFactorInformation.class);
        webService.addParameter("OptIn", optIn);
        return webService;
    }
}
