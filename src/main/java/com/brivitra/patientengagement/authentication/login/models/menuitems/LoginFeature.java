package com.brivitra.patientengagement.authentication.login.models.menuitems;

/**
 * A feature the login card offers before login, or a support option.
 */
public class LoginFeature extends LoginMenuItem {
    public LoginFeature() {
    }

    public LoginFeature(String name, String uri, String iconUrl) {
        super(name, uri, iconUrl);
    }
}
