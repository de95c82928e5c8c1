package com.brivitra.patientengagement.core.webservice;

/**
 * Hears the parsed response of a web service that succeeded, on the main thread.
 */
public interface OnWebServiceCompleteListener<T> {
    void onWebServiceComplete(T response);
}
