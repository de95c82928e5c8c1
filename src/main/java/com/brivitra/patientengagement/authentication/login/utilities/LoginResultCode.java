/*
 * Turns a server login status into a screen-level result and supplies the text shown for it.
 * getCodeForStatus maps the status and folds several statuses into one code. The instance methods
 * then give a shared error title and a message chosen by the code. Where a message has a
 * placeholder, the organization's own word for the password is filled in.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;

/**
 * The outcome of a login as the login screen tells it, with the title and message of its error.
 */
public enum LoginResultCode {
    SUCCESS,
    UNKNOWN,
    USERNAME_PASSWORD_FAILED,
    PASSWORD_EXPIRED,
    LOGIN_INACTIVE,
    LOGIN_DELETED,
    LOGIN_EXPIRED,
    PROXY_ONLY,
    MAX_ATTEMPTS_EXCEEDED,
    MAX_PASSWORD_EXCEEDED_CAN_RESET,
    MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET,
    APP_VERSION_TOO_LOW,
    SECONDARY_LOGIN_INVALID_AUTH_TOKEN,
    SECONDARY_LOGIN_PASSWORD_CHANGED,
    USER_CANCELED,
    TWO_FACTOR_FAILED;

    /**
     * Null maps to UNKNOWN, as does any status without a case. The invalid-token, inactive-device
     * and unknown-device statuses all become SECONDARY_LOGIN_INVALID_AUTH_TOKEN.
     */
    public static LoginResultCode getCodeForStatus(@Nullable LoginStatus status) {
        if (status == null) {
            return UNKNOWN;
        }
        switch (status) {
            case Success:
                return SUCCESS;
            case Failed:
                return USERNAME_PASSWORD_FAILED;
            case PasswordExpired:
                return PASSWORD_EXPIRED;
            case LoginInactive:
                return LOGIN_INACTIVE;
            case LoginDeleted:
                return LOGIN_DELETED;
            case LoginExpired:
                return LOGIN_EXPIRED;
            case ProxyOnly:
                return PROXY_ONLY;
            case MaxAttemptsExceeded:
                return MAX_ATTEMPTS_EXCEEDED;
            case AppVersionTooLow:
                return APP_VERSION_TOO_LOW;
            case SecondaryLoginInvalidAuthToken:
            case SecondaryLoginDeviceInActive:
            case SecondaryLoginDeviceNotFound:
                return SECONDARY_LOGIN_INVALID_AUTH_TOKEN;
            case SecondaryLoginPasswordChanged:
                return SECONDARY_LOGIN_PASSWORD_CHANGED;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Every code shares one title string.
     */
    @Nullable
    public String getErrorTitle(Context context, @Nullable OrganizationLogin org, @Nullable String detail) {
        return context.getString(R.string.wp_login_error_title);
    }

    /**
     * @param detail a message that replaces the code's own; null for the code's own
     * @return the message shown to the user; null when none is shown
     */
    @Nullable
    public String getErrorMessage(Context context, @Nullable OrganizationLogin org, @Nullable String detail) {
        // A detail is returned as given for every code, even SUCCESS, which otherwise has no
        // message.
        if (detail != null) {
            return detail;
        }
        // The password label comes from the organization when one is given, else from the app's
        // default string. Only the messages with a placeholder use it.
        String password = org != null ? org.getPasswordText(context) : context.getString(R.string.wp_login_password);
        switch (this) {
            // These two codes show no message, so callers must handle null.
            case SUCCESS:
            case USER_CANCELED:
                return null;
            case USERNAME_PASSWORD_FAILED:
                return context.getString(R.string.wp_login_failed_username_password, password);
            case PASSWORD_EXPIRED:
                return context.getString(R.string.wp_login_failed_password_expired, password);
            case LOGIN_INACTIVE:
            // Inactive, deleted and expired accounts share one message.
            case LOGIN_DELETED:
            case LOGIN_EXPIRED:
                return context.getString(R.string.wp_login_failed_account_inactive);
            case PROXY_ONLY:
                return context.getString(R.string.wp_login_failed_proxy_only);
            case MAX_ATTEMPTS_EXCEEDED:
            // All three attempt-limit codes share one message.
            case MAX_PASSWORD_EXCEEDED_CAN_RESET:
            case MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET:
                return context.getString(R.string.wp_login_failed_max_attempts);
            case APP_VERSION_TOO_LOW:
                return context.getString(R.string.wp_login_failed_app_version_too_low);
            case SECONDARY_LOGIN_INVALID_AUTH_TOKEN:
            case SECONDARY_LOGIN_PASSWORD_CHANGED:
                return context.getString(R.string.wp_login_failed_secondary_login, password);
            // Reached by UNKNOWN and TWO_FACTOR_FAILED, the two codes without a case of their own.
            default:
                return context.getString(R.string.wp_login_failed_general);
        }
    }
}
