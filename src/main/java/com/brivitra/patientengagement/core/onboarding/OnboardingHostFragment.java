package com.brivitra.patientengagement.core.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Shows onboarding pages in an {@link OnboardingView}; subclasses give the pages. The user context
 * comes in the arguments under "ONBOARDING.KEY_USER_CONTEXT".
 */
public abstract class OnboardingHostFragment extends Fragment implements IComponentFragment {
    protected UserContext _userContext;
    protected OnboardingView _onboardingView;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            _userContext = getArguments().getParcelable("ONBOARDING.KEY_USER_CONTEXT");
        }
        _onboardingView = new OnboardingView(requireContext(), this);
        addFragmentsToViewPager(_onboardingView);
        return _onboardingView;
    }

    protected abstract void addFragmentsToViewPager(@NonNull OnboardingView onboardingView);

    /**
     * Removes this fragment, whether or not the onboarding action was completed.
     */
    protected void onboardingDismissed(boolean onboardingActionCompleted) {
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    /**
     * Back goes to the previous page; on the first page it is left to the caller.
     */
    @Override
    public boolean handleBackNavigation() {
        return _onboardingView != null && _onboardingView.showPreviousPage();
    }

    @Override
    public boolean shouldHandleWindowInsets() {
        return false;
    }

    @Override
    public void onRetainedConfigurationChange() {
    }

    @Override
    public void handleWindowInsets(@NonNull WindowInsetsCompat insets, @NonNull View view) {
    }
}
