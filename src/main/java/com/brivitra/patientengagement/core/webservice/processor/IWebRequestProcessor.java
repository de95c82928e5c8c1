package com.brivitra.patientengagement.core.webservice.processor;

import java.util.Map;

/**
 * Writes a web service's parameters as the request body.
 */
public interface IWebRequestProcessor {
    String getContentType();

    byte[] process(Map<String, Object> parameters);
}
