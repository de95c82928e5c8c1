package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

/**
 * One call to a web service, set up step by step and started with {@link #run()}.
 */
public interface IWebService<T> {
    void setUrl(String url);

    void setUserAgent(String userAgent);

    void setAuthorization(String authorization);

    void addHeader(String name, String value);

    void addParameter(String name, Object value);

    void setRequestProcessor(IWebRequestProcessor requestProcessor);

    void setResponseProcessor(IWebResponseProcessor<T> responseProcessor);

    IWebService<T> setCompleteListener(OnWebServiceCompleteListener<T> listener);

    IWebService<T> setErrorListener(OnWebServiceErrorListener listener);

    /**
     * Sends the request in the background; the listeners hear the outcome on the main thread.
     */
    void run();
}
