/*
 * Builds and runs the two server calls that give the web session its URLs. makeWebService
 * assembles each request from MyChartWebArgs: the base URL, the patient index and the endpoint go
 * into the path, the user supplies the authorization and other headers, and the mode, encounter
 * and name/value parameters go into the JSON body. The suspend functions turn the callback-driven
 * IWebService into a coroutine through await. requestMyChartUrl and requestLoginTokenJson return
 * the service without running it.
 */
package com.brivitra.patientengagement.core.mychartweb

import android.net.Uri
import com.brivitra.patientengagement.core.session.IPEPatientIndex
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
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor
import com.brivitra.patientengagement.core.webservice.processor.MyChartResponseProcessor
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The web services that give the web session its URLs: a login token for a web mode, or a direct URL
 * into a session that is already signed in. A failed call answers null.
 */
object WebSessionWebServiceAPI {
    suspend fun getLoginTokenAsync(args: MyChartWebArgs): GetMyChartLoginTokenResponse? =
        makeWebService(args, "GetMyChartLoginToken", GetMyChartLoginTokenResponse::class.java).await()

    suspend fun requestMyChartUrlAsync(args: MyChartWebArgs): GetMyChartUrlResponse? =
        makeWebService(args, "GetMyChartUrl", GetMyChartUrlResponse::class.java).await()

    /** The direct URL of the args' web mode, for callers that run the web service themselves. */
    @JvmStatic
    fun requestMyChartUrl(args: MyChartWebArgs): IWebService<GetMyChartUrlResponse> =
        makeWebService(args, "GetMyChartUrl", GetMyChartUrlResponse::class.java)

    /** The login token of the args' web mode, answered as the server's JSON text. */
    fun requestLoginTokenJson(args: MyChartWebArgs): IWebService<String> =
        makeWebService(args, "GetMyChartLoginToken", object : MyChartResponseProcessor<String>(args.userContext) {
            // MyChartResponseProcessor's header handling still runs here; the body is then decoded
            // as UTF-8 text and returned without JSON parsing.
            override fun process(body: ByteArray, headerFields: Map<String, List<String>>?): String {
                handleMyChartHeaders(headerFields)
                return body.toString(Charsets.UTF_8)
            }
        })

    /**
     * This overload uses the JSON response processor for responseClass, then delegates to the
     * general overload.
     */
    private fun <T> makeWebService(args: MyChartWebArgs, endpoint: String, responseClass: Class<T>): IWebService<T> =
        makeWebService(args, endpoint, WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, responseClass, args.userContext))

    private fun <T> makeWebService(args: MyChartWebArgs, endpoint: String, responseProcessor: IWebResponseProcessor<T>): IWebService<T> {
        val webService: IWebService<T> = WebService(true)
        val userContext = args.userContext
        val user = userContext?.user

        // As in the generated web services: the user's own Interconnect URL, else the global one.
        val apiServerURL = user?.getWebServiceUrl(UrlType.Interconnect)
        // A null or blank per-user URL falls back to the global Interconnect URL.
        val baseURI = if (StringUtils.isNullOrWhiteSpace(apiServerURL)) UrlProvider.getInstance().getUrlString(UrlType.Interconnect) else apiServerURL
        // The index is -1 when there is no patient context or the patient is not an
        // IPEPatientIndex.
        val patientIndex = (args.patientContext?.patient as? IPEPatientIndex)?.patientIndex ?: -1
        webService.setUrl(Uri.Builder().encodedPath(baseURI + "_2020").appendEncodedPath("$patientIndex/$endpoint").build().toString())
        webService.setUserAgent(UserAgentProvider.getInstance().userAgentString)

        // Without a user, the request goes out with no Authorization, locale or device ID header.
        if (user != null) {
            webService.setAuthorization("MyChart " + user.getToken(TokenType.MyChart))
            webService.addHeader("X-Epic-Locale", user.commandLocaleString)
            webService.addHeader("X-Epic-DeviceID", user.deviceID)
        }
        // The website name header needs only an organization, not a signed-in user.
        userContext?.organization?.let { webService.addHeader("X-Epic-WebsiteName", it.websiteName) }

        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
        webService.setResponseProcessor(responseProcessor)

        webService.addParameter("Mode", args.mode)
        webService.addParameter("EncounterID", args.encounterContext?.encounter?.identifier)
        // Each Parameter becomes a JSON object, so Parameter("a", "1") is sent as
        // {"Name":"a","Value":"1"} inside a list.
        webService.addParameter("Parameters", args.parameters.map { mapOf("Name" to it.name, "Value" to it.value) })
        return webService
    }

    /**
     * run() starts the call. The completion listener resumes the caller with the response, and the
     * error listener resumes it with null.
     */
    private suspend fun <T> IWebService<T>.await(): T? = suspendCancellableCoroutine { continuation ->
        setCompleteListener { continuation.resume(it) }
            .setErrorListener { continuation.resume(null) }
            .run()
    }
}
