/*
 * Builds the authentication call that starts every login. One lazily created instance hands out
 * the calls. Each call targets the app-wide server address or else the organization's own, and
 * sends the username, the credential and its kind as JSON. It comes back with the caller's
 * listeners attached but not yet running.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.net.Uri;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * The login call: signs in to the organization's server with the request's credentials.
 */
public class LoginWebServiceAPI {
    private static LoginWebServiceAPI _instance;

    /**
     * Creates the instance on first use and returns that same instance afterwards.
     */
    public static LoginWebServiceAPI getApi() {
        if (_instance == null) {
            _instance = new LoginWebServiceAPI();
        }
        return _instance;
    }

    /**
     * The caller must run the returned call; LoginHelper runs it at once.
     */
    public IWebService<AuthenticateResponse> performLogin(LoginRequest request,
                                                          OnWebServiceCompleteListener<AuthenticateResponse> completeListener,
                                                          OnWebServiceErrorListener errorListener) {
        IWebService<AuthenticateResponse> webService = new WebService<>(true);
        Uri.Builder builder = new Uri.Builder();
        // Without a custom web server, the login goes to the organization being signed in to.
        String baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
        builder.encodedPath((baseUrl != null ? baseUrl : request.getPhonebookEntry().getUrl()) + "_2020");
        builder.appendEncodedPath("Authenticate");
        webService.setUrl(builder.build().toString());
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
        // The website-name header is sent only when the entry has a name.
        if (request.getPhonebookEntry().getWebsiteName() != null) {
            webService.addHeader("X-Epic-WebsiteName", request.getPhonebookEntry().getWebsiteName());
        }
        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        // No user context exists before authentication, so the parser gets null.
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, AuthenticateResponse.class, null));
        webService.addParameter("Username", request.getUsername());
        webService.addParameter("AuthValue", request.getAuthValue());
        // The auth type is sent as its enum name, for example TOKEN or DEVICE_TOKEN.
        webService.addParameter("AuthType", request.getAuthType().name());
        // Unlike the patient-access call, the listeners are attached here rather than by the
        // caller.
        webService.setCompleteListener(completeListener).setErrorListener(errorListener);
        return webService;
    }
}
