package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.List;
import java.util.Map;

/**
 * Reads a successful response into the web service's result.
 */
public interface IWebResponseProcessor<T> {
    T process(byte[] body, Map<String, List<String>> headerFields) throws WebServiceFailedException;
}
