/*
 * Extends the person fields shared with users with what the server sends about one patient the
 * user may access, and exposes them through IPEPatient and IPEPatientIndex.
 */
package com.brivitra.patientengagement.authentication.login.models;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.IDType;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A patient whose record the user may access, as read by Gson.
 */
public class MyChartPatient extends MyChartPerson implements IPEPatient, IPEPatientIndex {
    /**
     * Gson builds this object through its no-argument constructor, so a response without the field
     * keeps UNKNOWN. An explicit JSON null still replaces it, which is why the getter is nullable.
     */
    @SerializedName("AccountIDType")
    private IDType accountIdType = IDType.UNKNOWN;
    /**
     * Stays null when the response sends no expiry.
     */
    @SerializedName("AccessExpirationDate")
    private Date accessExpirationDate;
    @SerializedName("AllowedServiceAreas")
    private List<String> allowedServiceAreas = new ArrayList<>();
    @SerializedName("NowContextID")
    private String nowContextId;
    /**
     * Stays 0 when the response omits the field.
     */
    @SerializedName("PatientIndex")
    private int patientIndex;

    @Nullable
    @Override
    public IDType getAccountIdType() {
        return accountIdType;
    }

    @Nullable
    public Date getAccessExpirationDate() {
        return accessExpirationDate;
    }

    public List<String> getAllowedServiceAreas() {
        return allowedServiceAreas;
    }

    @Nullable
    @Override
    public String getNowContextId() {
        return nowContextId;
    }

    @Override
    public int getPatientIndex() {
        return patientIndex;
    }
}
