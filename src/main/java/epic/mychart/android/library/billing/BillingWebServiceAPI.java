/*
 * Builds the web-service call that fetches a billing document, optionally as a blob ticket. getApi
 * hands out one instance, made lazily. getBillingDocument assembles the URL, headers, processors
 * and parameters from an optional user context. It returns the call without running it, so the
 * caller attaches listeners and runs it.
 */
package epic.mychart.android.library.billing;

import android.net.Uri;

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
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * The billing web services: a billing document (statement, letter, receipt or estimate) of the
 * patient, as inline data or as a blob ticket to download it with.
 */
public class BillingWebServiceAPI {
    private static BillingWebServiceAPI _instance;

    /**
     * The instance is made on the first call and reused after that.
     */
    public static BillingWebServiceAPI getApi() {
        if (_instance == null) {
            _instance = new BillingWebServiceAPI();
        }
        return _instance;
    }

    /**
     * @param useBlobTicket whether the server may answer with a blob ticket instead of the data.
     */
    public IWebService<GetBillingDocumentResponse> getBillingDocument(@Nullable UserContext userContext, String fileKey, String docType,
                                                                      String docId, String billSys, String earId, @Nullable String pesId,
                                                                      boolean useBlobTicket) {
        IWebService<GetBillingDocumentResponse> webService = new WebService<>(true);
        // As in the generated web services: the user's own Interconnect URL, else the global one,
        // with the patient's index (or -1) before the endpoint.
        String apiServerURL = userContext != null && userContext.getUser() != null ? userContext.getUser().getWebServiceUrl(UrlType.Interconnect) : null;
        // With no user context, or a user without its own Interconnect URL, the global URL from
        // UrlProvider becomes the base.
        String baseURI = StringUtils.isNullOrWhiteSpace(apiServerURL) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : apiServerURL;
        // The index comes only from a PatientContext whose patient implements IPEPatientIndex;
        // anything else, null included, gives -1.
        int patientIndex = userContext instanceof PatientContext && ((PatientContext) userContext).getPatient() instanceof IPEPatientIndex
                ? ((IPEPatientIndex) ((PatientContext) userContext).getPatient()).getPatientIndex() : -1;
        // Example: with no context and global base B, the URL is B_2020/-1/GetBillingDocument.
        webService.setUrl(new Uri.Builder().encodedPath(baseURI + "_2020").appendEncodedPath(patientIndex + "/GetBillingDocument").build().toString());
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
        // Without a user, no authorization, locale or device headers are set.
        if (userContext != null && userContext.getUser() != null) {
            webService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
        }
        // The website name header needs an organization on the context.
        if (userContext != null && userContext.getOrganization() != null) {
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
        }
        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        // The user context is passed to the response processor as given, even when it is null.
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetBillingDocumentResponse.class, userContext));
        webService.addParameter("FileKey", fileKey);
        webService.addParameter("DocType", docType);
        webService.addParameter("DocID", docId);
        webService.addParameter("BillSys", billSys);
        webService.addParameter("EarID", earId);
        // pesId may be null and is passed on unchanged.
        webService.addParameter("PesID", pesId);
        webService.addParameter("UseBlobTicket", useBlobTicket);
        return webService;
    }
}
