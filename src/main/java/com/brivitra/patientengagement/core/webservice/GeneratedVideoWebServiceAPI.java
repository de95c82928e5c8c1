/*
 * Builds JSON web-service requests for three video endpoints, without sending them; all three
 * follow one recipe. Each picks a base URL, adds a suffix and a path keyed by patient index, then
 * attaches the user agent, authorization, per-user and per-organization headers, JSON processors
 * and the Platform and Name parameters. getApi hands out one lazily created implementation whose
 * three methods differ only in the final path segment. The caller receives a configured
 * IWebService and decides when to run it.
 */
package com.brivitra.patientengagement.core.webservice;

import android.net.Uri;

import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * Accessors and methods for the Video API
 */
public class GeneratedVideoWebServiceAPI
{
    /**
     * Created on the first getApi call and reused by every later call.
     */
    private static IVideoWebServiceAPI _instance;

    public static IVideoWebServiceAPI getApi()
    {
        if (_instance == null)
        {
            _instance = new VideoWebServiceAPIImpl();
        }
        return _instance;
    }

    private static class VideoWebServiceAPIImpl implements IVideoWebServiceAPI
    {
        @Override
        public IWebService<VideoResponse> getVideoLink(UserContext userContext, String platform, String name)
        {
            IWebService<VideoResponse> webService = new WebService<>(true);

            Uri.Builder builder = new Uri.Builder();

            // The user's own Interconnect URL wins. With no context, no user, or a blank URL, the
            // UrlProvider fallback below supplies the base.
            String apiServerURL = null;
            if (userContext != null)
            {
                if (StringUtils.isNullOrWhiteSpace(apiServerURL) && userContext.getUser() != null)
                {
                    apiServerURL = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            String baseURI;
            if (StringUtils.isNullOrWhiteSpace(apiServerURL))
            {
                baseURI = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            else
            {
                baseURI = apiServerURL;
            }
            // The suffix is joined to the base with no separator, so a base of "X" gives the path
            // "X_2020".
            builder.encodedPath(baseURI + "_2020");
            String url = "{PatientIndex}/GetVideoLink";
            String patientReferenceId = null;
            // Only a PatientContext whose patient implements IPEPatientIndex supplies an index.
            // For example, index 42 turns the template into "42/GetVideoLink".
            if (userContext != null && userContext instanceof PatientContext && ((PatientContext)userContext).getPatient() instanceof IPEPatientIndex)
            {
                patientReferenceId = "" + ((IPEPatientIndex) ((PatientContext) userContext).getPatient()).getPatientIndex();
                url = url.replace("{PatientIndex}", "" + patientReferenceId);
            }

            // Any placeholder still left becomes "-1", so without a patient index the segment is
            // "-1/GetVideoLink". When the index was filled in above, this replace finds nothing.
            // appendEncodedPath adds the result after the base as a further path segment.
            builder.appendEncodedPath(url.replace("{PatientIndex}", "-1"));

            webService.setUrl(builder.build().toString());

            String userAgent = UserAgentProvider.getInstance().getUserAgentString();
            webService.setUserAgent(userAgent);

            // The authorization value is a fixed scheme word, one space, then the user's token.
            // Without a user, no authorization is set.
            if (userContext != null && userContext.getUser() != null)
            {
                String token = "MyChart " + userContext.getUser().getToken(TokenType.MyChart);
                webService.setAuthorization(token);
            }

            // Each header is added only when its source object exists, so a null context sends
            // none of the three and a context without an organization omits the website name.
            if (userContext != null)
            {
                if (userContext.getUser() != null)
                {
                    webService.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
                }
                if (userContext.getOrganization() != null)
                {
                    webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
                }
            }

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The response processor is given the same userContext, which may be null here.
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, VideoResponse.class, userContext));

            // Platform and Name are passed through as given, with no null or blank check in this
            // method.
            webService.addParameter("Platform", platform);

            webService.addParameter("Name", name);

            return webService;
        }

        @Override
        public IWebService<VideoResponse> logVideoView(UserContext userContext, String platform, String name)
        {
            // Same recipe as getVideoLink: the same base URL choice, suffix, headers and
            // parameters.
            IWebService<VideoResponse> webService = new WebService<>(true);

            Uri.Builder builder = new Uri.Builder();

            String apiServerURL = null;
            if (userContext != null)
            {
                // As in getVideoLink, a missing user or blank user URL falls through to the
                // UrlProvider base.
                if (StringUtils.isNullOrWhiteSpace(apiServerURL) && userContext.getUser() != null)
                {
                    apiServerURL = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            String baseURI;
            if (StringUtils.isNullOrWhiteSpace(apiServerURL))
            {
                baseURI = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            else
            {
                baseURI = apiServerURL;
            }
            builder.encodedPath(baseURI + "_2020");
            String url = "{PatientIndex}/LogVideoView";
            String patientReferenceId = null;
            // With index 42 the template becomes "42/LogVideoView"; without an index the next
            // replace yields "-1/LogVideoView".
            if (userContext != null && userContext instanceof PatientContext && ((PatientContext)userContext).getPatient() instanceof IPEPatientIndex)
            {
                patientReferenceId = "" + ((IPEPatientIndex) ((PatientContext) userContext).getPatient()).getPatientIndex();
                url = url.replace("{PatientIndex}", "" + patientReferenceId);
            }

            builder.appendEncodedPath(url.replace("{PatientIndex}", "-1"));

            webService.setUrl(builder.build().toString());

            String userAgent = UserAgentProvider.getInstance().getUserAgentString();
            webService.setUserAgent(userAgent);

            // Authorization and the user headers below depend on userContext.getUser() being
            // non-null, exactly as in the first method.
            if (userContext != null && userContext.getUser() != null)
            {
                String token = "MyChart " + userContext.getUser().getToken(TokenType.MyChart);
                webService.setAuthorization(token);
            }

            if (userContext != null)
            {
                if (userContext.getUser() != null)
                {
                    webService.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
                }
                if (userContext.getOrganization() != null)
                {
                    webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
                }
            }

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, VideoResponse.class, userContext));

            // Both parameters are added after the URL is set, in the same order as the other two
            // methods.
            webService.addParameter("Platform", platform);

            webService.addParameter("Name", name);

            return webService;
        }

        @Override
        public IWebService<VideoResponse> setVideoHandled(UserContext userContext, String platform, String name)
        {
            // Third copy of the shared recipe, differing only in the endpoint segment.
            IWebService<VideoResponse> webService = new WebService<>(true);

            Uri.Builder builder = new Uri.Builder();

            String apiServerURL = null;
            if (userContext != null)
            {
                if (StringUtils.isNullOrWhiteSpace(apiServerURL) && userContext.getUser() != null)
                {
                    apiServerURL = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            String baseURI;
            if (StringUtils.isNullOrWhiteSpace(apiServerURL))
            {
                baseURI = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            else
            {
                baseURI = apiServerURL;
            }
            builder.encodedPath(baseURI + "_2020");
            // Yields "42/SetVideoHandled" for patient index 42, or "-1/SetVideoHandled" when the
            // context carries no IPEPatientIndex patient.
            String url = "{PatientIndex}/SetVideoHandled";
            String patientReferenceId = null;
            if (userContext != null && userContext instanceof PatientContext && ((PatientContext)userContext).getPatient() instanceof IPEPatientIndex)
            {
                patientReferenceId = "" + ((IPEPatientIndex) ((PatientContext) userContext).getPatient()).getPatientIndex();
                url = url.replace("{PatientIndex}", "" + patientReferenceId);
            }

            builder.appendEncodedPath(url.replace("{PatientIndex}", "-1"));

            webService.setUrl(builder.build().toString());

            String userAgent = UserAgentProvider.getInstance().getUserAgentString();
            webService.setUserAgent(userAgent);

            // A null context or user leaves the request without authorization, and the headers
            // below are skipped the same way.
            if (userContext != null && userContext.getUser() != null)
            {
                String token = "MyChart " + userContext.getUser().getToken(TokenType.MyChart);
                webService.setAuthorization(token);
            }

            if (userContext != null)
            {
                if (userContext.getUser() != null)
                {
                    webService.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
                }
                if (userContext.getOrganization() != null)
                {
                    webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
                }
            }

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, VideoResponse.class, userContext));

            webService.addParameter("Platform", platform);

            webService.addParameter("Name", name);

            return webService;
        }
      }
}
