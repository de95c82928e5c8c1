package com.brivitra.patientengagement.authentication.login.models.menuitems;

/**
 * A way to log in other than the username and password (SAML, OIDC or a custom page).
 */
public class LoginMethod extends LoginMenuItem {
    public LoginMethod() {
    }

    public LoginMethod(String name, String uri, String iconUrl) {
        super(name, uri, iconUrl);
    }
}
