package com.brivitra.patientengagement.core.component;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.WindowInsetsCompat;

/**
 * A fragment shown by an {@link IComponentHost}.
 */
public interface IComponentFragment {
    boolean shouldHandleWindowInsets();

    void onRetainedConfigurationChange();

    /**
     * @return true when the fragment handled the back navigation itself.
     */
    boolean handleBackNavigation();

    void handleWindowInsets(@NonNull WindowInsetsCompat insets, @NonNull View view);
}
