/*
 * Builds web service calls that download an SVG file from a full URL and turn the response body
 * into an SVGFile. getApi hands out one lazily created instance. getSVGFile sets up a new
 * WebService with the URL, the shared user agent and the nested processor, then returns it without
 * running it, so the caller starts the call. The processor parses the whole body from memory.
 */
package com.brivitra.patientengagement.core.images.svg;

import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;
import com.brivitra.patientengagement.svgrasterizer.SVGFile;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

/**
 * Accessors and methods for SVG files served at a full URL
 */
public class URLSVGFileWebServiceAPI
{
    private static URLSVGFileWebServiceAPI _instance;

    /**
     * Created on first call and reused afterwards.
     */
    public static URLSVGFileWebServiceAPI getApi()
    {
        if (_instance == null)
        {
            _instance = new URLSVGFileWebServiceAPI();
        }
        return _instance;
    }

    public IWebService<SVGFile> getSVGFile(String url)
    {
        // Each call builds a fresh service, so two downloads never share a URL or a processor.
        IWebService<SVGFile> webService = new WebService<>(false);

        webService.setUrl(url);

        String userAgent = UserAgentProvider.getInstance().getUserAgentString();
        webService.setUserAgent(userAgent);

        webService.setResponseProcessor(new SVGFileResponseProcessor());

        return webService;
    }

    /**
     * Parses the SVG text of the response; a file that is not well-formed XML is a parse error.
     */
    private static class SVGFileResponseProcessor implements IWebResponseProcessor<SVGFile>
    {
        @Override
        public SVGFile process(byte[] body, Map<String, List<String>> headerFields) throws WebServiceFailedException
        {
            try
            {
                return SVGFile.fromStream(new ByteArrayInputStream(body));
            }
            catch (Exception e)
            {
                // Any exception from SVGFile.fromStream becomes a WebParseError that carries the
                // original message and cause, so callers handle one failure type for bad content.
                throw new WebServiceFailedException(WebServiceExceptionType.WebParseError, e.getMessage(), -1, e);
            }
        }
    }
}
