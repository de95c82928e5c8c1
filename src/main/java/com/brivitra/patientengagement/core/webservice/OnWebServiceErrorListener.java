package com.brivitra.patientengagement.core.webservice;

/**
 * Hears why a web service failed, on the main thread.
 */
public interface OnWebServiceErrorListener {
    void onWebServiceError(WebServiceFailedException exception);
}
