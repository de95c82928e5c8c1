package com.brivitra.patientengagement.authentication.login.utilities;

import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;

/**
 * Hears that an organization's login data (configuration or theme) changed.
 */
public interface IOrganizationUpdateListener {
    void onOrgUpdated(OrganizationLogin org);
}
