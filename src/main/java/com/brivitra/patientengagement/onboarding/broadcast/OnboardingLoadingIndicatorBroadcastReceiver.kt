/*
 * Drives an onboarding loading indicator from broadcasts: each received intent writes its boolean
 * extra into a Compose MutableState held by the receiver, so any composition reading that state
 * recomposes. The companion supplies the action and extra keys for senders and builds the matching
 * IntentFilter to register the receiver with.
 */
package com.brivitra.patientengagement.onboarding.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.MutableState
import com.brivitra.patientengagement.core.utilities.broadcast.intentFilterOf

class OnboardingLoadingIndicatorBroadcastReceiver(private val showLoadingIcon: MutableState<Boolean>): BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or an intent without the extra yields false, so a bare toggle-action
        // broadcast hides the indicator.
        val showLoadingIndicator = (intent != null && intent.getBooleanExtra(EXTRA_LOADING_INDICATOR_STATE, false))
        showLoadingIcon.value = showLoadingIndicator
    }

    companion object {
        const val ACTION_TOGGLE_ONBOARDING_LOADING_INDICATOR = "com.brivitra.patientengagement.onboarding.broadcast.OnboardingLoadingIndicatorBroadcastReceiver#ACTION_TOGGLE_ONBOARDING_LOADING_INDICATOR"
        const val EXTRA_LOADING_INDICATOR_STATE = "OnboardingLoadingIndicatorBroadcastReceiver#EXTRA_LOADING_INDICATOR_STATE"

        /**
         * Creates the [IntentFilter] that will be used to filter incoming broadcasts when
         * registering a [OnboardingLoadingIndicatorBroadcastReceiver].
         */
        fun createIntentFilter(): IntentFilter {
            return intentFilterOf(ACTION_TOGGLE_ONBOARDING_LOADING_INDICATOR)
        }
    }
}
