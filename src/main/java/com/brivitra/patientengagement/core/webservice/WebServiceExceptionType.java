package com.brivitra.patientengagement.core.webservice;

/**
 * Why a web service failed.
 */
public enum WebServiceExceptionType {
    /** The server could not be reached or the connection broke. */
    WebNetworkError,
    /** The server answered with an HTTP error status. */
    WebServerError,
    /** The response could not be read. */
    WebParseError,
    WebUnknownError
}
