package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * API of the home page component: told when its menu or its feed must be built again.
 */
public interface IHomePageComponentAPI extends IComponentAPI {
    void notifyReloadMenu(@NonNull Context context);

    /**
     * The home page's feed is out of date (for example after a web workflow changed data) and is
     * loaded again when shown.
     */
    void notifyFeedInvalidated(@NonNull Context context);
}
