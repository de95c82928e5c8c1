/*
 * Serializes the whole parameter map as one JSON object through the shared Gson and encodes it as
 * UTF-8, matching the declared content type.
 */
package com.brivitra.patientengagement.core.webservice.processor

import com.brivitra.patientengagement.core.utilities.GsonUtil

/**
 * Writes the parameters as one JSON object.
 */
object JsonRequestProcessor : IWebRequestProcessor {
    override fun getContentType(): String = "application/json; charset=utf-8"

    override fun process(parameters: Map<String, Any?>): ByteArray =
        GsonUtil.getGson().toJson(parameters).toByteArray(Charsets.UTF_8)
}
