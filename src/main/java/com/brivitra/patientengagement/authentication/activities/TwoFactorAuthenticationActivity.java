/*
 * Hosts one two-step verification fragment in a container built in code rather than from a layout.
 * onCreate builds the container, then asks makeFragment for the first screen, which a subclass can
 * override to open on another step. The user context and two-factor information travel in the
 * launching intent built by makeIntent. Because the activity is a TwoFactorHost, the fragment
 * finishes it when the workflow completes.
 */
package com.brivitra.patientengagement.authentication.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.fragments.TwoFactorOnboardingFragment;
import com.brivitra.patientengagement.authentication.fragments.TwoFactorOptInFragment;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Shows the user's two-step verification, to turn it on or off.
 */
public class TwoFactorAuthenticationActivity extends AppCompatActivity implements TwoFactorOptInFragment.TwoFactorHost {
    /**
     * These keys are shared with TwoFactorEnrollmentActivity, whose makeIntent fills the same
     * extras.
     */
    static final String KEY_USER_CONTEXT = "TwoFactorAuthenticationActivity.UserContext";
    static final String KEY_INFORMATION = "TwoFactorAuthenticationActivity.Information";
    static final String KEY_CONTAINER_ID = "TwoFactorAuthenticationActivity.ContainerId";

    private int containerId;

    public static Intent makeIntent(Context context, UserContext userContext, TwoFactorInformation information) {
        return new Intent(context, TwoFactorAuthenticationActivity.class).putExtra(KEY_USER_CONTEXT, userContext).putExtra(KEY_INFORMATION, information);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The container's id is kept across recreation because the fragment manager puts restored
        // fragments back into a view with their saved container id. A freshly generated id would
        // leave them nowhere to attach.
        containerId = savedInstanceState != null ? savedInstanceState.getInt(KEY_CONTAINER_ID, View.generateViewId()) : View.generateViewId();
        container.setId(containerId);
        setContentView(container);
        UserContext userContext = getIntent().getParcelableExtra(KEY_USER_CONTEXT);
        TwoFactorInformation information = (TwoFactorInformation) getIntent().getSerializableExtra(KEY_INFORMATION);
        // A fragment restored after the activity is recreated keeps its step.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(container.getId(), makeFragment(userContext, information)).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTAINER_ID, containerId);
    }

    protected Fragment makeFragment(UserContext userContext, @Nullable TwoFactorInformation information) {
        // Information saying the user is already opted in opens the turn-off screen. Anything
        // else, including null information, opens the turn-on screen.
        return TwoFactorOptInFragment.newInstance(userContext, information, information != null && information.isOptedIn() ? TwoFactorWorkflow.OPT_OUT : TwoFactorWorkflow.OPT_IN);
    }
}
