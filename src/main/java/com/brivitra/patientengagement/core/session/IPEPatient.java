/*
 * Adds to a person what calls about a patient's record need: web-service URLs for each type, the
 * account ID type, the feature load status and a further identifier. Each of these may be null.
 */
package com.brivitra.patientengagement.core.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.FeatureLoadStatus;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.IDType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * A patient whose record the signed-in user can open.
 */
public interface IPEPatient extends IPEPerson {
    @Nullable
    String getWebServiceUrl(@NonNull UrlType type);

    @Nullable
    IDType getAccountIdType();

    @Nullable
    FeatureLoadStatus getFeatureLoadStatus();

    @Nullable
    String getNowContextId();
}
