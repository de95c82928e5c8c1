/*
 * Builds the web service call that lists the patients a signed-in user may access. One lazily
 * created instance hands out the calls. Each call takes its server address from the user, or else
 * from the app-wide URL provider. It carries the user's token and identifying headers when a user
 * is known, and sends its two flags as JSON parameters. The call comes back unstarted, so the
 * caller attaches listeners and runs it, as the login flow does right after authentication.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.net.Uri;

import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse;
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

/**
 * Accessors and methods for the Login API
 */
public class GeneratedLoginWebServiceAPI {
    private static GeneratedLoginWebServiceAPI _instance;

    /**
     * Creates the instance on first use and returns that same instance afterwards.
     */
    public static GeneratedLoginWebServiceAPI getApi() {
        if (_instance == null) {
            _instance = new GeneratedLoginWebServiceAPI();
        }
        return _instance;
    }

    /**
     * The patients the user may access, with their features.
     */
    public IWebService<GetPatientAccessesResponse> getPatientAccesses(UserContext userContext, boolean includeFeatures, boolean includeRemoteProxySubjects) {
        IWebService<GetPatientAccessesResponse> webService = new WebService<>(true);
        Uri.Builder builder = new Uri.Builder();
        String apiServerURL = null;
        if (userContext != null && userContext.getUser() != null) {
            apiServerURL = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
        }
        // A user URL that is null, empty or only whitespace falls back to the app-wide address of
        // the same URL type.
        String baseURI = StringUtils.isNullOrWhiteSpace(apiServerURL) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : apiServerURL;
        builder.encodedPath(baseURI + "_2020");
        builder.appendEncodedPath("-1/GetPatientAccesses");
        webService.setUrl(builder.build().toString());
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
        // Authorization and the locale and device headers need a user; without one the call goes
        // out without them.
        if (userContext != null && userContext.getUser() != null) {
            webService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
        }
        // The website-name header depends only on the organization, so it can be sent even when no
        // user is known.
        if (userContext != null && userContext.getOrganization() != null) {
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
        }
        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        // The response parser gets the same user context, which may be null here.
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetPatientAccessesResponse.class, userContext));
        webService.addParameter("IncludeFeatures", includeFeatures);
        webService.addParameter("IncludeRemoteProxySubjects", includeRemoteProxySubjects);
        return webService;
    }

    /**
     * The patients the user may access with their features, remote proxy subjects included.
     */
    public IWebService<GetPatientAccessesResponse> getFullyFeaturedPatientAccesses(UserContext userContext) {
        // Asks for both features and remote proxy subjects, unlike the login flow, which leaves
        // remote proxy subjects out.
        return getPatientAccesses(userContext, true, true);
    }
}
