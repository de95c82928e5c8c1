/*
 * Shows a fixed list of fragments in a full-size ViewPager2, with the host fragment owning their
 * lifecycle through a FragmentStateAdapter. Back moves one page at a time, and dismissal goes
 * straight to the host.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

/**
 * The onboarding pager of an {@link OnboardingHostFragment}; dismissing it ends the onboarding.
 */
public class OnboardingView extends FrameLayout {
    private final OnboardingHostFragment _host;
    private final ViewPager2 _pager;

    public OnboardingView(@NonNull Context context, @NonNull OnboardingHostFragment host) {
        super(context);
        _host = host;
        _pager = new ViewPager2(context);
        // The generated ID lets the pager save and restore its state, since Android saves no state
        // for a view without an ID.
        _pager.setId(View.generateViewId());
        addView(_pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAdapterFragmentList(@NonNull List<Fragment> fragments) {
        // getItemCount and createFragment read the list each time they are called, so the list's
        // current size and order decide the pages.
        _pager.setAdapter(new FragmentStateAdapter(_host) {
            @Override
            public int getItemCount() {
                return fragments.size();
            }

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return fragments.get(position);
            }
        });
    }

    /**
     * @return false on the first page, where there is no page to go back to.
     */
    boolean showPreviousPage() {
        int current = _pager.getCurrentItem();
        // For example, on page 2 this moves to page 1 and returns true, while on page 0 the caller
        // has to handle back itself.
        if (current == 0) {
            return false;
        }
        _pager.setCurrentItem(current - 1);
        return true;
    }

    public void dismissPager(boolean onboardingActionCompleted) {
        // The flag is passed on unchanged, and the host decides what completion means.
        _host.onboardingDismissed(onboardingActionCompleted);
    }
}
