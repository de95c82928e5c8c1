/*
 * Reuses the parent activity's container, intent extras and closing on completion. It changes only
 * the first screen, which is always the onboarding step with the turn-on workflow, whatever the
 * information says.
 */
package com.brivitra.patientengagement.authentication.activities;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.fragments.TwoFactorOnboardingFragment;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Enrols the user in two-step verification: the two-step screen, opening on its onboarding.
 */
public class TwoFactorEnrollmentActivity extends TwoFactorAuthenticationActivity {
    /**
     * Fills the same extras as the parent's makeIntent, so the inherited onCreate reads them
     * unchanged; only the target class differs.
     */
    public static Intent makeIntent(Context context, UserContext userContext, TwoFactorInformation information) {
        return new Intent(context, TwoFactorEnrollmentActivity.class).putExtra(KEY_USER_CONTEXT, userContext).putExtra(KEY_INFORMATION, information);
    }

    @Override
    protected Fragment makeFragment(UserContext userContext, @Nullable TwoFactorInformation information) {
        return TwoFactorOnboardingFragment.newInstance(userContext, TwoFactorWorkflow.OPT_IN, information);
    }
}
