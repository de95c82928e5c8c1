/*
 * Hosts a one-page onboarding pager for printing, created through newInstance with the user
 * context in its arguments; dismissing the pager marks print onboarding as seen.
 */
package com.brivitra.patientengagement.core.mychartweb

import android.os.Bundle

import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment
import com.brivitra.patientengagement.core.onboarding.OnboardingView
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.PrintUtil

/**
 * HostFragment for print onboarding. Instantiate this with newInstance.
 */
class PrintOnboardingHostFragment : OnboardingHostFragment() {
    companion object {
        fun newInstance(userContext: UserContext): PrintOnboardingHostFragment {
            val fragment = PrintOnboardingHostFragment()
            val bundle = Bundle().apply {
                 putParcelable("ONBOARDING.KEY_USER_CONTEXT", userContext)
            }
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun addFragmentsToViewPager(onboardingView: OnboardingView) {
        // The pager holds just this single print onboarding fragment.
        onboardingView.setAdapterFragmentList(
            listOf(
                PrintOnboardingFragment.getInstance(_userContext, false, true)
            )
        )
    }

    override fun onboardingDismissed(onboardingActionCompleted: Boolean) {
        super.onboardingDismissed(onboardingActionCompleted)
        // Runs after the base dismissal, whether or not the onboarding action was completed.
        PrintUtil.setPrintOnboardingSeen()
    }

    override fun handleBackNavigation(): Boolean {
        // When the base host does not consume the back press, the pager is dismissed as not
        // completed; either way, true reports back as handled.
        if (!super.handleBackNavigation()) {
            _onboardingView.dismissPager(false)
        }
        return true
    }
}
