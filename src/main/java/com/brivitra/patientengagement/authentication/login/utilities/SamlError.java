package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.R;

/**
 * The errors a SAML login page reports through its status parameter.
 */
public enum SamlError {
    UNKNOWN_ERROR(R.string.wp_login_saml_error_default),
    ErrorDuringLogin(R.string.wp_login_saml_error_during_login),
    AccountNotLinked(R.string.wp_login_saml_error_account_not_linked);

    private final int _messageId;

    SamlError(int messageId) {
        _messageId = messageId;
    }

    /**
     * @param idpName the identity provider the user is logged in to, if any
     * @return the error's message, with the error's code
     */
    public String getErrorMessageWithCode(Context context, @Nullable String idpName) {
        String message = context.getString(_messageId);
        if (idpName != null && !idpName.trim().isEmpty()) {
            message = context.getString(R.string.wp_login_saml_error_with_idp, message, idpName);
        }
        return context.getString(R.string.wp_login_saml_error_with_code, message, name());
    }
}
