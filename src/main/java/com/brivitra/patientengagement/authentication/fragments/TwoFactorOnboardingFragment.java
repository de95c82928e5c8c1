/*
 * Extends the turn-on/turn-off screen with a "not now" choice, built on the parent's view and
 * stored arguments.
 */
package com.brivitra.patientengagement.authentication.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * The onboarding step that offers two-step verification: turning it on, or (unless the
 * organization requires it) not now.
 */
public class TwoFactorOnboardingFragment extends TwoFactorOptInFragment {
    public static TwoFactorOnboardingFragment newInstance(UserContext userContext, TwoFactorWorkflow workflow, @Nullable TwoFactorInformation information) {
        return withArguments(new TwoFactorOnboardingFragment(), userContext, information, workflow);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The parent always builds a LinearLayout, so the cast holds, and the extra button lands
        // below the parent's action button.
        LinearLayout layout = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
        TwoFactorInformation information = getInformation();
        // "Not now" is offered when there is no information or the server does not mark two-step
        // verification as required. When it is required, only the turn-on button remains. Tapping
        // "not now" reports the workflow as not completed, which the broadcast marks as
        // user-canceled.
        if (layout != null && (information == null || !information.isTwoFactorRequired())) {
            Button notNow = new Button(requireContext());
            notNow.setText(R.string.wp_two_factor_not_now);
            notNow.setOnClickListener(v -> complete(false));
            layout.addView(notNow);
        }
        return layout;
    }
}
