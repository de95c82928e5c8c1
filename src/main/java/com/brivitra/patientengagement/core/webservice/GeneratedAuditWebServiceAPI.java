/*
 * Builds, but does not run, the audit call that records use of a feature. getApi hands out one
 * shared implementation. Its logFeatureUse assembles a POST WebService with the URL, user agent,
 * user headers, JSON processors and a Metric parameter, and the caller then sets listeners and
 * calls run.
 */
package com.brivitra.patientengagement.core.webservice;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.google.gson.JsonObject;

/**
 * Accessors and methods for the Audit API (built as GeneratedVideoWebServiceAPI builds its calls).
 */
public class GeneratedAuditWebServiceAPI
{
    private static IAuditWebServiceAPI _instance;

    public static IAuditWebServiceAPI getApi()
    {
        if (_instance == null)
        {
            _instance = new AuditWebServiceAPIImpl();
        }
        return _instance;
    }

    private static class AuditWebServiceAPIImpl implements IAuditWebServiceAPI
    {
        @Override
        public IWebService<JsonObject> logFeatureUse(UserContext userContext, String metric)
        {
            // Passing true makes it a POST, so with the JSON request processor set below, Metric
            // travels as a JSON body rather than in the query string.
            IWebService<JsonObject> webService = new WebService<>(true);

            Uri.Builder builder = new Uri.Builder();

            String apiServerURL = null;
            if (userContext != null && userContext.getUser() != null)
            {
                apiServerURL = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            // The user's own Interconnect URL wins; with no user, or a null or whitespace URL, the
            // URL from UrlProvider is used instead.
            String baseURI = StringUtils.isNullOrWhiteSpace(apiServerURL) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : apiServerURL;
            builder.encodedPath(baseURI + "_2020");
            String url = "{PatientIndex}/LogFeatureUse";
            // Only a patient context whose patient carries an index fills the placeholder; for
            // example, index 3 gives 3/LogFeatureUse.
            if (userContext instanceof PatientContext && ((PatientContext) userContext).getPatient() instanceof IPEPatientIndex)
            {
                url = url.replace("{PatientIndex}", "" + ((IPEPatientIndex) ((PatientContext) userContext).getPatient()).getPatientIndex());
            }
            // Any placeholder still left becomes -1, so without an indexed patient the path ends
            // in -1/LogFeatureUse.
            builder.appendEncodedPath(url.replace("{PatientIndex}", "-1"));

            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());

            // Without a user, no authorization, locale or device headers are sent; addHeader also
            // skips a null locale or device ID.
            if (userContext != null && userContext.getUser() != null)
            {
                webService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
                webService.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
                webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
            }
            if (userContext != null && userContext.getOrganization() != null)
            {
                webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
            }

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, JsonObject.class, userContext));

            webService.addParameter("Metric", metric);

            return webService;
        }
    }
}
