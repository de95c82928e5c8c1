package com.brivitra.patientengagement.onboarding.util

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.broadcast.OnboardingLoadingIndicatorBroadcastReceiver.Companion.ACTION_TOGGLE_ONBOARDING_LOADING_INDICATOR
import com.brivitra.patientengagement.onboarding.broadcast.OnboardingLoadingIndicatorBroadcastReceiver.Companion.EXTRA_LOADING_INDICATOR_STATE

object OnboardingLoadingIndicatorSender {
    /**
     * Shows the loading indicator for onboarding.
     * @param context The [Context] used to display the loading indicator.
     */
    fun showLoadingIndicator(context: Context) {
        // The extra must be true to show the indicator. Any other broadcast of this action hides
        // it.
        BroadcastManager.sendLocalBroadcast(context, Intent(ACTION_TOGGLE_ONBOARDING_LOADING_INDICATOR).apply {
            putExtra(EXTRA_LOADING_INDICATOR_STATE, true)
        })
    }

    /**
     * Hides the loading indicator for onboarding.
     * @param context The [Context] used to display the loading indicator.
     */
    fun hideLoadingIndicator(context: Context) {
        // Sends no extra on purpose. The receiver reads the missing extra as false, which hides
        // the indicator.
        BroadcastManager.sendLocalBroadcast(context, ACTION_TOGGLE_ONBOARDING_LOADING_INDICATOR)
    }
}
