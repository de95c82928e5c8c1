/*
 * Maps a format enum to the processor that writes requests or reads responses. Both whens are
 * exhaustive expressions, so adding a format constant stops compilation until a branch is added
 * here.
 */
package com.brivitra.patientengagement.core.webservice

import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor
import com.brivitra.patientengagement.core.webservice.processor.JsonResponseProcessor

/**
 * The request and response processors for each format.
 */
object WebProcessorProvider {
    @JvmStatic
    fun getRequestProcessor(format: RequestFormat): IWebRequestProcessor = when (format) {
        // The request processor is a single shared object, so every JSON call gets the same
        // instance.
        RequestFormat.JSON -> JsonRequestProcessor
    }

    @JvmStatic
    fun <T> getResponseProcessor(format: ResponseFormat, responseClass: Class<T>, userContext: UserContext?): IWebResponseProcessor<T> =
        when (format) {
            // A new response processor is made for each call because it carries the response class
            // and the user context.
            ResponseFormat.JSON -> JsonResponseProcessor(responseClass, userContext)
        }
}
