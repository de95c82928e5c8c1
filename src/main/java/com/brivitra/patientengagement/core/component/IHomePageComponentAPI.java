package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * API of the home page component.
 */
public interface IHomePageComponentAPI extends IComponentAPI {
    /**
     * The home page's feed is out of date (for example after a web workflow changed data) and is
     * loaded again when shown.
     */
    void notifyFeedInvalidated(@NonNull Context context);
}
