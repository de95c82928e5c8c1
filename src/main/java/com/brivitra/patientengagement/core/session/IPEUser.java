package com.brivitra.patientengagement.core.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * The signed-in user: the person whose credentials the session carries.
 */
public interface IPEUser extends IPEPerson {
    boolean isTimeout();

    @NonNull
    String getToken(@NonNull TokenType tokenType);

    void setToken(@NonNull String token, @NonNull TokenType tokenType);

    /**
     * @return the URL of the user's server for the given type, or null to use the global one.
     */
    @Nullable
    String getWebServiceUrl(@NonNull UrlType type);

    @Nullable
    String getCommandLocaleString();

    @NonNull
    String getDeviceID();

    @NonNull
    String getUsername();

    boolean isRestrictedToProxySubjectAccess();

    /**
     * @return the user's own patient record, or null when the user is not a patient.
     */
    @Nullable
    IPEPatient getPatient();
}
