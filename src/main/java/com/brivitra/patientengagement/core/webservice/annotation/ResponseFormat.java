package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * How a web service's response is read.
 */
public enum ResponseFormat {
    JSON
}
