package com.brivitra.patientengagement.core.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The organization (portal server) that the session is signed in to.
 */
public interface IPEOrganization {
    String getIdentifier();

    @Nullable
    String getWebsiteName();

    @Nullable
    String getMyChartBrandName();

    boolean isFeatureAvailable(@NonNull SupportedFeature feature);

    @Nullable
    IPETheme getTheme();

    @Nullable
    String getSamlLoginDomainToUseForCookiesToPersist();
}
