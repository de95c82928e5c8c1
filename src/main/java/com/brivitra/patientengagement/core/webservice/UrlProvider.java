package com.brivitra.patientengagement.core.webservice;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The server URLs that web services use when the user has none of its own.
 */
public class UrlProvider {
    private static final UrlProvider _instance = new UrlProvider();

    private UrlProvider() {
    }

    public static UrlProvider getInstance() {
        return _instance;
    }

    /**
     * @return the SDK's web-service URL for Interconnect (the custom server's while one is enabled).
     */
    @Nullable
    public String getUrlString(UrlType type) {
        return type == UrlType.Interconnect ? MyChartManager.getUrlForWebServices() : null;
    }
}
