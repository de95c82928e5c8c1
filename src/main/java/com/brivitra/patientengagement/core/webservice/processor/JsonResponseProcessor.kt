/*
 * Turns a successful body into an instance of the given class through the shared Gson, reporting
 * WebParseError rather than returning null.
 */
package com.brivitra.patientengagement.core.webservice.processor

import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import com.google.gson.JsonParseException

/**
 * Reads a JSON response into the given class, after taking a rotated token from the headers.
 */
class JsonResponseProcessor<T>(private val responseClass: Class<T>, context: UserContext?) : MyChartResponseProcessor<T>(context) {
    override fun process(body: ByteArray, headerFields: Map<String, List<String>>?): T {
        // Headers are handled first, so they take effect even when the body then fails to parse.
        handleMyChartHeaders(headerFields)
        val response = try {
            GsonUtil.getGson().fromJson(body.toString(Charsets.UTF_8), responseClass)
        } catch (e: JsonParseException) {
            throw WebServiceFailedException(WebServiceExceptionType.WebParseError, e.message, -1, e)
        }
        // Gson returns null for an empty body, such as zero bytes, so that case is reported as a
        // parse error too.
        return response ?: throw WebServiceFailedException(WebServiceExceptionType.WebParseError, "Empty response")
    }
}
