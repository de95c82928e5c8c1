package com.brivitra.patientengagement.authentication.utilities;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.MyChartUser;
import com.brivitra.patientengagement.authentication.models.RestrictedAccessPatientContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * The session a restricted-access token opened: its organization, the user's own patient record
 * and the theme it is shown in. It stands apart from the app's login.
 */
public final class RestrictedAccessSessionManager {
    private static final RestrictedAccessSessionManager _instance = new RestrictedAccessSessionManager();

    @Nullable
    private RestrictedAccessPatientContext _patientContext;
    @Nullable
    private IPETheme _theme;

    public static RestrictedAccessSessionManager getInstance() {
        return _instance;
    }

    public void setTheme(@Nullable IPETheme theme) {
        _theme = theme;
    }

    @Nullable
    public IPETheme getTheme() {
        return _theme;
    }

    @Nullable
    public IPEOrganization getCurrentOrganization() {
        return _patientContext != null ? _patientContext.getOrganization() : null;
    }

    @Nullable
    public RestrictedAccessPatientContext getCurrentPatientContext() {
        return _patientContext;
    }

    public void clearSession() {
        _patientContext = null;
    }

    /**
     * @param entry the organization logged in to; it must also be an {@link IPEOrganization}
     */
    public RestrictedAccessPatientContext createSession(AuthenticateResponse response, IPEPhonebookEntry entry) {
        MyChartUser user = response.getUser();
        _patientContext = new RestrictedAccessPatientContext((IPEOrganization) entry, user, user != null ? user.getPatient() : null);
        return _patientContext;
    }
}
