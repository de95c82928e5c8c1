package com.brivitra.patientengagement.authentication.login.models;

import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * An organization's login configuration file (the XML that servers without the pre-login build
 * publish): its banner, login methods, features and support options, with the text it was read
 * from, which is what the cache keeps.
 */
public class LoginConfigurationFile {
    public final String cacheString;
    public String bannerText;
    public boolean bannerIsWarning;
    public String bannerMoreInfoUri;
    public final List<LoginMethod> methods = new ArrayList<>();
    public final List<LoginFeature> features = new ArrayList<>();
    public final List<LoginFeature> supportFeatures = new ArrayList<>();

    public LoginConfigurationFile(String cacheString) {
        this.cacheString = cacheString;
    }

    public String getCacheString() {
        return cacheString;
    }
}
