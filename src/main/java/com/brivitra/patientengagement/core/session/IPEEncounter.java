/*
 * Identifies an encounter and gives, for each URL type, the web-service URL to use for it, or
 * null.
 */
package com.brivitra.patientengagement.core.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * A hospital encounter of a patient.
 */
public interface IPEEncounter {
    String getIdentifier();

    @Nullable
    String getWebServiceUrl(@NonNull UrlType type);
}
