/*
 * Both loaders build a WebService, give it a URL and the user agent, attach processors and
 * listeners, and then call run, so the outcome reaches the caller only through the callbacks. The
 * server call sends JSON and parses a JSON login-information response into the two lambdas. The
 * file load parses with a configuration-file processor and hands both completion and failure to
 * one listener.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.login.models.GetLoginInformationResponse
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat

/** Loads an organization's login configuration before login: from its server (pre-login build) or from its configuration file. */
internal object URLConfigurationWebServiceAPI {
    /** Asks the organization's server (Interconnect at [url], website [websiteName]) for its login information. */
    fun loadConfigFileFromIC(
        url: String,
        websiteName: String?,
        onComplete: (GetLoginInformationResponse?) -> Unit,
        onError: (WebServiceFailedException) -> Unit
    ) {
        // The constructor flag is true here but false in loadConfigFile; it is the one setting the
        // two loaders pass differently.
        val webService = WebService<GetLoginInformationResponse>(true)
        // The endpoint path is appended with nothing in between, so url must already end with its
        // separator.
        webService.setUrl(url + "_2020/GetLoginInformation")
        webService.setUserAgent(UserAgentProvider.getInstance().userAgentString)
        // The website header is sent only when websiteName is non-null; an empty string is still
        // sent.
        websiteName?.let { webService.addHeader("X-Epic-WebsiteName", it) }
        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetLoginInformationResponse::class.java, null))
        // Each listener only forwards to the caller's lambda, and onComplete's parameter is
        // nullable, so callers must handle a null response.
        webService.setCompleteListener { onComplete(it) }.setErrorListener { onError(it) }
        // The request starts only here, so every setting above must come before this call.
        webService.run()
    }

    /** Loads the login configuration file at [url]. */
    fun loadConfigFile(url: String, listener: LoadOrgDataListener) {
        val webService = WebService<com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile>(false)
        webService.setUrl(url)
        webService.setUserAgent(UserAgentProvider.getInstance().userAgentString)
        // No request processor is set, unlike the server call, and the response is read by the
        // configuration-file processor rather than as JSON.
        webService.setResponseProcessor(ConfigurationFileProcessor())
        // One listener takes both outcomes, so LoadOrgDataListener must handle completion as well
        // as failure.
        webService.setCompleteListener(listener).setErrorListener(listener)
        webService.run()
    }
}
