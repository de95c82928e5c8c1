/*
 * Builds the two JSON web-service calls for an organization's terms and conditions.
 * getTermsConditions and acceptTermsConditions both return an IWebService set up by makeWebService
 * and differ only in the endpoint name. The request is not sent here; callers attach their
 * listeners and call run(). Both responses parse into GetTermsConditionsResponse, whose one field
 * carries the text.
 */
package epic.mychart.android.library.general

import android.net.Uri
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.IWebService
import com.brivitra.patientengagement.core.webservice.UrlProvider
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import com.google.gson.annotations.SerializedName

/** The server's answer with the organization's terms and conditions. */
class GetTermsConditionsResponse {
    /**
     * Null when the JSON has no "TermsConditions" field. The accept call's response is parsed into
     * this same type, and its field is not read.
     */
    @SerializedName("TermsConditions") var termsConditions: String? = null
}

/** The signed-in user's terms and conditions: read them, and record that the user accepted them. */
object TermsConditionsWebServiceAPI {
    @JvmStatic
    fun getTermsConditions(userContext: UserContext): IWebService<GetTermsConditionsResponse> =
        makeWebService(userContext, "GetTermsConditions")

    @JvmStatic
    fun acceptTermsConditions(userContext: UserContext): IWebService<GetTermsConditionsResponse> =
        makeWebService(userContext, "AcceptTermsConditions")

    // As in the generated web services: the user's own Interconnect URL, else the global one.
    private fun makeWebService(userContext: UserContext, endpoint: String): IWebService<GetTermsConditionsResponse> {
        val webService: IWebService<GetTermsConditionsResponse> = WebService(true)
        val user = userContext.user
        val apiServerURL = user?.getWebServiceUrl(UrlType.Interconnect)
        // With no user, or a user whose Interconnect URL is null or whitespace, the global
        // Interconnect URL from UrlProvider is used instead.
        val baseURI = if (StringUtils.isNullOrWhiteSpace(apiServerURL)) UrlProvider.getInstance().getUrlString(UrlType.Interconnect) else apiServerURL
        // "_2020" is joined straight onto the base string, and the endpoint is added as a new path
        // segment: a base ending in "/api" gives "/api_2020/GetTermsConditions". encodedPath means
        // the base is not escaped again.
        webService.setUrl(Uri.Builder().encodedPath(baseURI + "_2020").appendEncodedPath(endpoint).build().toString())
        webService.setUserAgent(UserAgentProvider.getInstance().userAgentString)
        // Without a user, the request goes out with no authorization, locale or device-ID header.
        if (user != null) {
            webService.setAuthorization("MyChart " + user.getToken(TokenType.MyChart))
            webService.addHeader("X-Epic-Locale", user.commandLocaleString)
            webService.addHeader("X-Epic-DeviceID", user.deviceID)
        }
        // The website-name header is added only when the context has an organization.
        userContext.organization?.let { webService.addHeader("X-Epic-WebsiteName", it.websiteName) }
        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetTermsConditionsResponse::class.java, userContext))
        return webService
    }
}
