package com.brivitra.patientengagement.authentication;

import android.content.Context;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse;
import com.brivitra.patientengagement.authentication.login.models.MyChartUser;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;

/**
 * The application hosting the authentication component: it keeps the user and patients that a
 * login brings.
 */
public interface IAuthenticationComponentHostingApplication {
    /**
     * @return the application's own user for the user that the server signed in to the organization.
     */
    IPEUser onUserAuthenticated(IPEOrganization organization, MyChartUser user);

    void onPatientsUpdated(GetPatientAccessesResponse response, Context context);

    @Nullable
    static IAuthenticationComponentHostingApplication getInstance() {
        return Holder.instance;
    }

    static void setInstance(@Nullable IAuthenticationComponentHostingApplication instance) {
        Holder.instance = instance;
    }

    final class Holder {
        @Nullable
        private static IAuthenticationComponentHostingApplication instance;
    }
}
