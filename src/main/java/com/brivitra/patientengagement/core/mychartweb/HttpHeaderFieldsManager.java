/*
 * Builds the extra header map for web page loads. The debug provider is asked again on each call.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.utilities.serverdebug.ServerDebugHeader;
import com.brivitra.patientengagement.core.utilities.serverdebug.ServerDebugProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP header fields that every web page load carries: the server debug header for web pages.
 */
public class HttpHeaderFieldsManager {
    /**
     * Created when the class loads, so getInstance needs no null check.
     */
    private static final HttpHeaderFieldsManager _instance = new HttpHeaderFieldsManager();

    private HttpHeaderFieldsManager() {
    }

    public static HttpHeaderFieldsManager getInstance() {
        return _instance;
    }

    public Map<String, String> getAllHttpHeaderFields() {
        // A new map on each call, so callers may change it. With no debug header set, the map is
        // empty.
        Map<String, String> fields = new HashMap<>();
        ServerDebugHeader debugHeader = ServerDebugProvider.getShared().getWebPageHeader();
        if (debugHeader != null) {
            fields.put(debugHeader.getName(), debugHeader.getValue());
        }
        return fields;
    }
}
