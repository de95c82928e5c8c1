package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * How a web service's parameters are written into the request.
 */
public enum RequestFormat {
    JSON
}
