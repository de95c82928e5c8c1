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
 * Enrols the user in two-step verification.
 */
public class TwoFactorEnrollmentActivity extends AppCompatActivity implements TwoFactorOptInFragment.TwoFactorHost {
    private static final String KEY_USER_CONTEXT = "TwoFactorEnrollmentActivity.UserContext";
    private static final String KEY_INFORMATION = "TwoFactorEnrollmentActivity.Information";

    public static Intent makeIntent(Context context, UserContext userContext, TwoFactorInformation information) {
        return new Intent(context, TwoFactorEnrollmentActivity.class).putExtra(KEY_USER_CONTEXT, userContext).putExtra(KEY_INFORMATION, information);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        UserContext userContext = getIntent().getParcelableExtra(KEY_USER_CONTEXT);
        TwoFactorInformation information = (TwoFactorInformation) getIntent().getSerializableExtra(KEY_INFORMATION);
        getSupportFragmentManager().beginTransaction().replace(container.getId(), makeFragment(userContext, information)).commit();
    }

    private Fragment makeFragment(UserContext userContext, @Nullable TwoFactorInformation information) {
        return TwoFactorOnboardingFragment.newInstance(userContext, TwoFactorWorkflow.OPT_IN, information);
    }
}
