/*
 * Opens the login fragment, optionally focused on an organization named in the launching intent,
 * and on a first launch may send the user to pre-login onboarding first. The fragment is tagged so
 * that later intents can find it and pass on a newly chosen organization instead of replacing it.
 * PreloginActivity supplies the action-bar colouring used by the pre-login screens.
 */
package com.brivitra.patientengagement.authentication.login.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;

/**
 * The login screen: the saved organizations' cards, one of which the user logs in on. An
 * organization chosen elsewhere ({@link LoginFragment#SELECTED_ORG_ID}) is shown first.
 */
public class LoginActivity extends PreloginActivity {
    private static final String FRAGMENT_TAG = "LoginActivity.LoginFragment";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_login_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Runs only on a fresh start. After recreation the fragment manager restores the tagged
        // fragment, and onboarding is not started a second time.
        if (savedInstanceState == null) {
            LoginFragment fragment = LoginFragment.getInstance();
            // A missing extra passes null, which leaves no organization preselected.
            fragment.setPreselectedOrgId(getIntent().getStringExtra(LoginFragment.SELECTED_ORG_ID));
            getSupportFragmentManager().beginTransaction().replace(R.id.wp_login_fragment_container, fragment, FRAGMENT_TAG).commit();
            startOnboardingIfNotViewed();
        }
    }

    /**
     * A first run passes through the pre-login onboarding, whose last step opens the organization
     * selection; a pending org-select link starts it from the login fragment instead.
     */
    private void startOnboardingIfNotViewed() {
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IOnboardingComponentAPI onboardingComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Onboarding, IOnboardingComponentAPI.class);
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        // Onboarding starts only when four things hold: the reference API exists, the onboarding
        // API exists, the user has not yet seen onboarding, and no organization id is cached from
        // a pre-login deep link. A missing deep-link API counts as no cached id.
        if (myChartRefComponentAPI != null && onboardingComponentAPI != null && !myChartRefComponentAPI.hasUserViewedPreLoginOnboarding(this)
                && (deepLinkComponentAPI == null || deepLinkComponentAPI.getOrgIdCachePreLogin() == null)) {
            startActivity(onboardingComponentAPI.getPreLoginActivityIntent(this));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without an organization id leaves the current selection alone. Nothing happens
        // either if the tagged fragment is not a LoginFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        String orgId = intent.getStringExtra(LoginFragment.SELECTED_ORG_ID);
        if (fragment instanceof LoginFragment && orgId != null) {
            ((LoginFragment) fragment).setPreselectedOrgId(orgId);
        }
    }
}
