package com.brivitra.patientengagement.core.component;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.deeplink.IDeepLink;

/**
 * API of the deep-link manager: the organization a deep link asked for before login, and the deep
 * link that waits for the login to finish.
 */
public interface IDeepLinkComponentAPI extends IComponentAPI {
    /**
     * @return the organization id a deep link selected before login; null when none.
     */
    @Nullable
    String getOrgIdCachePreLogin();

    /**
     * @return the cached pre-login organization id, which is cleared.
     */
    @Nullable
    String getAndClearOrgIdCachePreLogin();

    void clearOrgIdCachePreLogin();

    /**
     * @return the deep link that runs once the user has logged in; null when none waits.
     */
    @Nullable
    IDeepLink getDeepLinkPendedForLogin();
}
