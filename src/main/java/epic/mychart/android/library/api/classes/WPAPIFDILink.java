/*
 * Fetches a session URL for one FDI link of a patient and reports it to a listener. getUrlString
 * first checks that the patient belongs to the signed-in session, then builds a JSON web-service
 * call with getFdiSessionUrl and runs it. The listener hears either the URL or a WPAPIError, which
 * comes from the session check, a blank reply or a failed request.
 */
package epic.mychart.android.library.api.classes;

import android.content.Context;
import android.net.Uri;

import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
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
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.api.interfaces.listeners.IWPFDILinkListener;
import epic.mychart.android.library.general.WPPatient;
import epic.mychart.android.library.general.WPUser;

/**
 * FDI links: the server makes a session URL for one of a patient's FDI links.
 */
public final class WPAPIFDILink {
    private WPAPIFDILink() {
    }

    /**
     * Gson target of the server's reply; only its "Url" field is read.
     */
    static final class GetFdiSessionUrlResponse {
        @SerializedName("Url")
        String url;
    }

    public static void getUrlString(Context context, IWPPatient patient, String id, final IWPFDILinkListener listener) {
        // Only a WPPatient can map to a session patient context; any other IWPPatient gives null
        // and fails the check below.
        PatientContext patientContext = patient instanceof WPPatient ? WPUser.UserCompanion.getPatientContextFor((WPPatient) patient) : null;
        // Without a context or a user there is no server URL or token to call with, so the
        // listener is told at once and no request is made.
        if (patientContext == null || patientContext.getUser() == null) {
            listener.didFailToGetUrl(new WPAPIError("The patient is not part of the signed-in session."));
            return;
        }
        // Request errors reach the listener as a WPAPIError that carries the exception's message.
        getFdiSessionUrl(patientContext, id)
                .setCompleteListener(response -> {
                    // A null, empty or whitespace-only URL counts as a failure, not a success.
                    if (StringUtils.isNullOrWhiteSpace(response.url)) {
                        listener.didFailToGetUrl(new WPAPIError("The server sent no URL."));
                    } else {
                        listener.didGetUrlString(response.url);
                    }
                })
                .setErrorListener(exception -> listener.didFailToGetUrl(new WPAPIError(exception.getMessage())))
                .run();
    }

    private static IWebService<GetFdiSessionUrlResponse> getFdiSessionUrl(PatientContext userContext, String id) {
        IWebService<GetFdiSessionUrlResponse> webService = new WebService<>(true);
        Uri.Builder builder = new Uri.Builder();
        String apiServerURL = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
        // The user's own Interconnect URL is used first; when it is blank, the global one from
        // UrlProvider takes its place, and "_2020" is appended in either case.
        builder.encodedPath((StringUtils.isNullOrWhiteSpace(apiServerURL) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : apiServerURL) + "_2020");
        IPEPatient patient = userContext.getPatient();
        int patientIndex = patient instanceof WPPatient ? ((WPPatient) patient).getPatientIndex() : -1;
        // The patient index becomes a path segment, or -1 when the context's patient is not a
        // WPPatient; with base B and index 3 the URL is B_2020/3/GetFdiSessionUrl.
        builder.appendEncodedPath(patientIndex + "/GetFdiSessionUrl");
        webService.setUrl(builder.build().toString());
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
        // The session token goes in the authorization header after its scheme prefix; getUrlString
        // has already checked that the user is present.
        webService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
        webService.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
        webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
        // The website name header is sent only when the context has an organization.
        if (userContext.getOrganization() != null) {
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
        }
        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetFdiSessionUrlResponse.class, (UserContext) userContext));
        // The link id is the only parameter, serialized by the JSON request processor set above.
        webService.addParameter("Id", id);
        return webService;
    }
}
