package com.brivitra.patientengagement.core.component;

import androidx.annotation.Nullable;

/**
 * API of the SDK's deep-link manager (registered under {@link ComponentAPIKey#DeepLinkManager}).
 */
public interface IDeepLinkComponentAPI extends IComponentAPI {

    /**
     * @return the organization id that a deep link cached before login, or null when there is none.
     */
    @Nullable
    String getOrgIdCachePreLogin();
}
