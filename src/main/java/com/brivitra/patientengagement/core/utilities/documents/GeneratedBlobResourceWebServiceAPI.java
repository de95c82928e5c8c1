/*
 * Configures and returns a web service request for the raw bytes behind a blob ticket. The URL
 * starts from the context user's Interconnect URL, or from the app-wide one when that is missing,
 * and adds a patient-index segment. The authorization, locale, device and website headers are
 * added only when the context supplies them. The ticket and file name go out through the JSON
 * request processor, and the response processor hands back the body bytes unchanged.
 */
package com.brivitra.patientengagement.core.utilities.documents;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.core.webservice.processor.MyChartResponseProcessor;

import java.util.List;
import java.util.Map;

/**
 * The blob resource web service: the bytes of a file that a blob ticket stands for.
 */
public class GeneratedBlobResourceWebServiceAPI {
    /**
     * Created on the first getApi call and then reused.
     */
    private static GeneratedBlobResourceWebServiceAPI _instance;

    public static GeneratedBlobResourceWebServiceAPI getApi() {
        if (_instance == null) {
            _instance = new GeneratedBlobResourceWebServiceAPI();
        }
        return _instance;
    }

    /**
     * @param fileName the name to give the file, when the caller knows one.
     */
    public IWebService<byte[]> getBlobResource(@Nullable UserContext userContext, String blobResourceTicket, @Nullable String fileName) {
        IWebService<byte[]> webService = new WebService<>(true);
        // Null when there is no context or no user, which sends the request to the app-wide URL.
        String apiServerURL = userContext != null && userContext.getUser() != null ? userContext.getUser().getWebServiceUrl(UrlType.Interconnect) : null;
        // A blank or whitespace-only user URL counts as missing.
        String baseURI = StringUtils.isNullOrWhiteSpace(apiServerURL) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : apiServerURL;
        // -1 when the context is not a PatientContext or its patient has no index; the value goes
        // into the path as is, giving base + "_2020/-1/GetBlobResource".
        int patientIndex = userContext instanceof PatientContext && ((PatientContext) userContext).getPatient() instanceof IPEPatientIndex
                ? ((IPEPatientIndex) ((PatientContext) userContext).getPatient()).getPatientIndex() : -1;
        // The whole base URL goes in as an encoded path, so it is not re-encoded;
        // appendEncodedPath adds the slash before the index.
        webService.setUrl(new Uri.Builder().encodedPath(baseURI + "_2020").appendEncodedPath(patientIndex + "/GetBlobResource").build().toString());
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
        // Without a user the request carries no authorization, locale or device headers.
        if (userContext != null && userContext.getUser() != null) {
            webService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
        }
        if (userContext != null && userContext.getOrganization() != null) {
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
        }
        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        // The answer is the file itself; only the rotated token is read from the headers.
        webService.setResponseProcessor(new MyChartResponseProcessor<byte[]>(userContext) {
            @Override
            public byte[] process(@NonNull byte[] body, @Nullable Map<String, List<String>> headerFields) {
                handleMyChartHeaders(headerFields);
                // The bytes are returned exactly as received, so an empty body gives an empty
                // array.
                return body;
            }
        });
        webService.addParameter("BlobResourceTicket", blobResourceTicket);
        // The file name is added even when null, so the receiving side must accept a missing name.
        webService.addParameter("FileName", fileName);
        return webService;
    }
}
