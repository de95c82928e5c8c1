/*
 * Builds the User-Agent header value from a prefix, a version, the device model and the OS
 * release, using one lazily created instance. getInstance reads the model and release from Build.
 * On each call, getUserAgentString asks the application component API whether app review mode
 * replaces the prefix stored by setUserAgentPrefix.
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.Build;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;

public class UserAgentProvider {

    private static final String DEFAULT_USER_AGENT = "Epic";

    private final String _epicVersion;
    private final String _osVersion;
    private final String _modelName;
    private String _userAgentPrefix;

    private static UserAgentProvider _instance;

    private UserAgentProvider(String epicVersion, String modelName, String osVersion)
    {
        _epicVersion = epicVersion;
        // getInstance already turned whitespace into underscores; here parentheses become
        // underscores too, so model "AB 1 (C)" ends as "AB_1__C_".
        _modelName = modelName.replace('(', '_').replace(')', '_');
        _osVersion = osVersion;
        _userAgentPrefix = DEFAULT_USER_AGENT;
    }

    public static UserAgentProvider getInstance()
    {
        if (_instance == null)
        {
            // A null Build field becomes an empty string, so the constructor's replace never
            // receives null.
            String deviceModel = (Build.MODEL != null) ? Build.MODEL.replaceAll("\\s", "_") : "";
            String androidVersion = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE.replaceAll("\\s", "_") : "";
            final UserAgentProvider userAgentFormatter = new UserAgentProvider("11.3.3", deviceModel, androidVersion);
            _instance = userAgentFormatter;
        }
        return _instance;
    }

    public void setUserAgentPrefix(String userAgentPrefix) {
        _userAgentPrefix = userAgentPrefix;
    }

    public String getUserAgentString()
    {
        // For example, the default prefix, the model above and release "14" give
        // DEFAULT_USER_AGENT + "/11.3.3 model/AB_1__C_ OS/14".
        return getUserAgentPrefix() + "/" + _epicVersion + " model/" + _modelName + " OS/" + _osVersion;
    }

    public String getEpicVersion()
    {
        return _epicVersion;
    }

    private String getUserAgentPrefix() {
        final IApplicationComponentAPI appApi = ComponentAPIProvider
                .getComponentAPIProvider()
                .get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // If the component API is missing, the stored prefix is used. The check runs on every
        // call, so review mode takes effect without rebuilding the instance.
        if (appApi != null && appApi.isAppReviewModeEnabled()) {
            return "EpicMyChart-Android";
        } else {
            return _userAgentPrefix;
        }
    }
}
