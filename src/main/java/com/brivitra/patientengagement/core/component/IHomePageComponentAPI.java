package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * API of the home page component: told when its menu or its feed must be built again.
 */
public interface IHomePageComponentAPI extends IComponentAPI {
    void notifyReloadMenu(@NonNull Context context);

    void notifyFeedInvalidated(@NonNull Context context);
}
